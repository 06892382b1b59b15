/*
 * Bound service that renders pages of one PDF at a time to PNG through a Messenger. Every request
 * runs in turn on a single background HandlerThread, which owns the renderer field. OPEN must come
 * before RENDER, and a new OPEN closes the previous document. Each request is answered to replyTo
 * with its own what and arg1, carrying either results or an "error" code, and no exception escapes
 * the handler.
 */
package ro.talvarel.documentpdf

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process

import java.io.FilterOutputStream
import java.io.OutputStream

class DocumentPdfService : Service() {
    private lateinit var worker: HandlerThread
    private lateinit var endpoint: Messenger
    /**
     * Set by open, read by render and closed in onDestroy, always on the worker thread.
     */
    private var renderer: PdfRenderer? = null

    override fun onCreate() {
        super.onCreate()
        worker = HandlerThread("document-pdf-renderer", Process.THREAD_PRIORITY_BACKGROUND).also(HandlerThread::start)
        endpoint = Messenger(Handler(worker.looper) { message ->
            val reply = Bundle()
            try {
                when (message.what) {
                    OPEN -> open(message.data, reply)
                    RENDER -> render(message.data, reply)
                    else -> throw IllegalArgumentException("document_pdf_request_invalid")
                }
            } catch (error: SecurityException) {
                reply.putString("error", "document_pdf_password_unsupported")
            } catch (error: IllegalArgumentException) {
                // Messages that already carry a document_pdf_ code, including those from
                // DocumentPdfLimits, pass through unchanged; any other message becomes
                // document_pdf_invalid.
                reply.putString("error", error.message?.takeIf { it.startsWith("document_pdf_") } ?: "document_pdf_invalid")
            } catch (_: Exception) {
                reply.putString("error", "document_pdf_invalid")
            } finally {
                try {
                    // arg1 is sent back unchanged next to what. A failed send, or a null replyTo,
                    // simply produces no reply.
                    message.replyTo?.let { target ->
                        target.send(Message.obtain(null, message.what, message.arg1, 0).apply { data = reply })
                    }
                } catch (_: Exception) {
                }
            }
            true
        })
    }

    private fun descriptor(data: Bundle, key: String): ParcelFileDescriptor =
        data.getParcelable(key) ?: throw IllegalArgumentException("document_pdf_request_invalid")

    private fun open(data: Bundle, reply: Bundle) {
        // Closing first means that a failed open leaves no document, so a later render replies
        // document_pdf_not_open.
        renderer?.close(); renderer = null
        val source = descriptor(data, "input")
        try {
            renderer = PdfRenderer(source)
            val activeRenderer = renderer!!
            // The caller's "pages" value must equal the count that PdfRenderer finds.
            require(activeRenderer.pageCount in 1..DocumentPdfLimits.MAX_PAGES &&
                activeRenderer.pageCount == data.getInt("pages")) { "document_pdf_pages_invalid" }
            reply.putInt("pageCount", activeRenderer.pageCount)
            reply.putBoolean("isolated", DocumentPdfProcess.isIsolated(this))
        } catch (error: Exception) {
            // If the PdfRenderer constructor threw, renderer is still null and the descriptor is
            // closed directly. Otherwise closing the renderer, which owns the descriptor, closes
            // it.
            renderer?.close() ?: source.close()
            renderer = null
            throw error
        }
    }

    private fun render(data: Bundle, reply: Bundle) {
        // The output descriptor is closed on every path, even when the page check fails.
        descriptor(data, "output").use { output ->
            val current = renderer ?: throw IllegalArgumentException("document_pdf_not_open")
            // A missing "page" reads -1 and fails the range check. A missing "width" reads 0 and
            // fails inside dimensions.
            val index = data.getInt("page", -1)
            require(index in 0 until current.pageCount) { "document_pdf_page_invalid" }
            current.openPage(index).use { page ->
                val (width, height) = DocumentPdfLimits.dimensions(page.width, page.height, data.getInt("width"))
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                try {
                    // Filled white first, so areas the page does not paint come out white instead
                    // of transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // LimitedOutput aborts compression once the PNG would pass MAX_IMAGE_BYTES.
                    // Width and height go into the reply only after the whole image is written.
                    ParcelFileDescriptor.AutoCloseOutputStream(output).use { stream ->
                        require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, LimitedOutput(stream))) { "document_pdf_render_failed" }
                    }
                    reply.putInt("width", width)
                    reply.putInt("height", height)
                } finally {
                    // Pixel memory is released whether rendering succeeds or throws.
                    bitmap.recycle()
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder = endpoint.binder
    override fun onDestroy() {
        // The renderer is closed on its own thread after the request in progress; the requests
        // still queued are dropped, as before.
        Handler(worker.looper).postAtFrontOfQueue { renderer?.close(); renderer = null; worker.quit() }
        // In an isolated process the whole process is ended here; in a shared one only the worker
        // thread quits.
        if (DocumentPdfProcess.isIsolated(this)) Process.killProcess(Process.myPid())
        super.onDestroy()
    }

    /**
     * Counts the bytes passed through and throws document_pdf_render_too_large before any write
     * would exceed MAX_IMAGE_BYTES. Both write overloads enforce the same limit.
     */
    private class LimitedOutput(stream: OutputStream) : FilterOutputStream(stream) {
        private var written = 0L
        override fun write(buffer: ByteArray, offset: Int, length: Int) {
            require(written + length <= DocumentPdfLimits.MAX_IMAGE_BYTES) { "document_pdf_render_too_large" }
            out.write(buffer, offset, length)
            written += length
        }
        override fun write(value: Int) {
            require(written < DocumentPdfLimits.MAX_IMAGE_BYTES) { "document_pdf_render_too_large" }
            out.write(value)
            written += 1
        }
    }

    /**
     * Request codes go in Message.what, and replies reuse them.
     */
    companion object {
        const val OPEN = 1
        const val RENDER = 2
    }
}
