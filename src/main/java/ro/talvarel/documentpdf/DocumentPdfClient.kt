/*
 * Copies a PDF from the app's files or cache directory into a fresh session directory, checking
 * its length and SHA-256, then drives a bound DocumentPdfService over Messenger to open it and
 * render pages into PNG files. Each request sends an incrementing id in arg1, and replies arriving
 * on the main looper complete the matching deferred in pending. open must succeed before render,
 * which must be passed the session id that open returned. Any failure calls close, which fails
 * waiting requests, unbinds and deletes the session directory. After dispose, open and render
 * fail.
 */
package ro.talvarel.documentpdf

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class DocumentPdfClient(private val context: Context) {
    /**
     * Request id to the deferred awaiting its reply. Entries leave through the receiver, the
     * finally in request, or close.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Bundle>>()
    private val sequence = AtomicInteger()
    /**
     * Set once by dispose and never cleared. open and render recheck it after suspending, so a
     * dispose during a request makes them fail.
     */
    private val disposed = AtomicBoolean(false)

    // Replies are matched to their pending request by arg1.
    private val receiver = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            pending.remove(message.arg1)?.complete(message.data)
            true
        }
    )

    /**
     * Set by bind and cleared by close. These fields are plain vars written from IO-dispatcher
     * threads.
     */
    private var connection: ServiceConnection? = null
    private var transport: Messenger? = null
    private var session: String? = null
    private var pages = 0
    private var directory: File? = null
    /**
     * Holds at most the two newest rendered PNGs; older ones are deleted as new ones arrive.
     */
    private val renderedFiles = ArrayDeque<File>()

    suspend fun open(uri: String, sha256: String, byteLength: Long, pageCount: Int): Map<String, Any> = withContext(Dispatchers.IO) {
        check(!disposed.get()) { "document_pdf_closed" }
        // Tears down any previous session first, so at most one binding and session directory
        // exist.
        close()
        DocumentPdfLimits.identity(sha256, byteLength, pageCount)
        val source = DocumentPdfLimits.sourceFile(uri, listOf(context.filesDir, context.cacheDir))
        val root = File(context.cacheDir, "document-pdf-viewer")
        // Sources inside the viewer cache are refused because the next steps delete everything
        // under that root.
        require(!source.path.startsWith(root.canonicalPath + File.separator)) { "document_pdf_source_invalid" }
        DocumentPdfLimits.requireSpace(context.cacheDir.usableSpace, byteLength)
        require(source.length() == byteLength) { "document_pdf_size_invalid" }
        // Removes session directories left behind by earlier sessions.
        root.listFiles()?.forEach { stale -> stale.deleteRecursively() }
        val sessionId = UUID.randomUUID().toString()
        val dir = File(root, sessionId)
        // mkdirs returns false when the directory cannot be created, which is reported as a lack
        // of space.
        require(dir.mkdirs()) { "document_pdf_space_unavailable" }
        directory = dir
        val copy = File(dir, "original.pdf")
        try {
            FileInputStream(source).use { input ->
                FileOutputStream(copy).use { output ->
                    DocumentPdfLimits.copyVerified(input, output, byteLength, sha256)
                    // Flushes the copy to disk before the service reads it.
                    output.fd.sync()
                }
            }
            require(copy.setReadOnly()) { "document_pdf_source_invalid" }
            check(!disposed.get()) { "document_pdf_closed" }
            bind()
            // The local descriptor is closed by use once the request returns or throws.
            val reply = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY).use { input ->
                request(
                    DocumentPdfService.OPEN,
                    Bundle().apply {
                        putParcelable("input", input)
                        putInt("pages", pageCount)
                    }
                )
            }
            check(!disposed.get()) { "document_pdf_closed" }
            // The service must report isolation and the page count the caller claimed. For
            // example, pageCount 12 with a reply of 11 fails here.
            require(reply.getBoolean("isolated") && reply.getInt("pageCount") == pageCount) {
                "document_pdf_isolation_unavailable"
            }
            // The session is published only after verification, so render never sees a half-open
            // session.
            session = sessionId
            pages = pageCount
            mapOf(
                "sessionId" to sessionId,
                "pageCount" to pageCount,
                "sha256" to sha256,
                "byteLength" to byteLength
            )
        } catch (error: Throwable) {
            // Any failure, including cancellation or timeout, closes the whole session before
            // rethrowing.
            close()
            throw error
        }
    }

    suspend fun render(sessionId: String, page: Int, width: Int): Map<String, Any> = withContext(Dispatchers.IO) {
        check(!disposed.get()) { "document_pdf_closed" }
        require(sessionId == session && sessionId.isNotEmpty()) { "document_pdf_not_open" }
        // Pages are zero-based and width is inclusive. With pages = 3, page 3 is rejected, as is
        // width 1441.
        require(page in 0 until pages && width in 256..1440) { "document_pdf_page_invalid" }
        DocumentPdfLimits.requireSpace(context.cacheDir.usableSpace)
        val dir = checkNotNull(directory) { "document_pdf_not_open" }
        // A random name per render keeps a new file from overwriting one the caller may still be
        // showing.
        val output = File(dir, "page-${UUID.randomUUID()}.png")
        val reply = try {
            ParcelFileDescriptor.open(
                output,
                ParcelFileDescriptor.MODE_WRITE_ONLY or
                    ParcelFileDescriptor.MODE_CREATE
            ).use { write ->
                request(DocumentPdfService.RENDER, Bundle().apply {
                    putParcelable("output", write)
                    putInt("page", page)
                    putInt("width", width)
                })
            }
        } catch (error: Throwable) {
            // A transport failure removes the partial file and ends the session.
            output.delete()
            close()
            throw error
        }
        try {
            // Rechecked after the suspension, because dispose or a new open may have run
            // meanwhile. An empty output means nothing was written.
            if (disposed.get() || session != sessionId || output.length() !in 1..DocumentPdfLimits.MAX_IMAGE_BYTES) {
                throw IllegalArgumentException("document_pdf_render_failed")
            }
            renderedFiles.addLast(output)
            // On the third render the first file is deleted, so the current and previous images
            // remain.
            while (renderedFiles.size > 2) renderedFiles.removeFirst().delete()
            mapOf(
                "uri" to Uri.fromFile(output).toString(),
                "page" to page,
                "width" to reply.getInt("width"),
                "height" to reply.getInt("height")
            )
        } catch (error: Throwable) {
            output.delete()
            close()
            throw error
        }
    }

    /**
     * With an id, only the matching session is closed; a stale id is ignored. With null, it closes
     * unconditionally.
     */
    fun close(sessionId: String? = null) {
        if (sessionId != null && sessionId != session) return
        session = null
        pages = 0
        // Coroutines waiting in request resume with this exception.
        pending.values.forEach { it.completeExceptionally(IllegalStateException("document_pdf_closed")) }
        pending.clear()
        connection?.let {
            try {
                // unbindService throws IllegalArgumentException when not bound, which is ignored
                // here.
                context.unbindService(it)
            } catch (_: IllegalArgumentException) {
            } }
        connection = null
        transport = null
        renderedFiles.clear()
        directory?.deleteRecursively()
        directory = null
    }

    fun dispose() {
        // Set before close so in-flight open or render calls fail at their next disposed check.
        disposed.set(true)
        close()
    }

    private suspend fun bind() {
        val ready = CompletableDeferred<Messenger>()
        val binding = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                ready.complete(Messenger(service))
            }

            // Disconnect, a dead binding or a null binding fails both the connect wait and every
            // pending request.
            override fun onServiceDisconnected(name: ComponentName) = fail()
            override fun onBindingDied(name: ComponentName) = fail()
            override fun onNullBinding(name: ComponentName) = fail()

            private fun fail() {
                val error = IllegalStateException("document_pdf_renderer_unavailable")
                ready.completeExceptionally(error)
                pending.values.forEach { it.completeExceptionally(error) }
            }
        }
        // Stored before bindService so that close can unbind even if the connection never arrives.
        connection = binding
        require(
            context.bindService(
                Intent(context, DocumentPdfService::class.java),
                binding,
                Context.BIND_AUTO_CREATE
            )
        ) { "document_pdf_renderer_unavailable" }
        // On timeout, the cancellation exception reaches open's catch, which closes the session.
        transport = withTimeout(DocumentPdfLimits.TIMEOUT_MS) { ready.await() }
    }

    private suspend fun request(op: Int, payload: Bundle): Bundle {
        // Ids start at 1 and only increase.
        val id = sequence.incrementAndGet()
        val deferred = CompletableDeferred<Bundle>()
        pending[id] = deferred
        try {
            val target = transport ?: error("document_pdf_not_open")
            target.send(Message.obtain(null, op, id, 0).apply {
                data = payload
                replyTo = receiver
            })
            val reply = withTimeout(DocumentPdfLimits.TIMEOUT_MS) { deferred.await() }
            // An error string from the service becomes an IllegalArgumentException carrying that
            // message.
            reply.getString("error")?.let { throw IllegalArgumentException(it) }
            return reply
        } finally {
            // Runs on every path, so a late reply for this id finds no entry and is dropped.
            pending.remove(id)
        }
    }
}
