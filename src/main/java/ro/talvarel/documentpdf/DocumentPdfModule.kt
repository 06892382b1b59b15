/*
 * Bridges JavaScript open, render and close calls to a lazily created DocumentPdfClient, with one
 * mutex serializing them: open and render reject with document_pdf_busy when the lock is held,
 * while close waits for it. Client work runs on the IO dispatcher, and OnDestroy disposes the
 * client and drops the reference.
 */
package ro.talvarel.documentpdf

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DocumentPdfModule : Module() {
    /**
     * Set on the first open or render through client(), and reset to null in OnDestroy.
     */
    private var client: DocumentPdfClient? = null
    private val operation = Mutex()

    override fun definition() = ModuleDefinition {
        Name("DocumentPdf")

        AsyncFunction("open") Coroutine { uri: String, sha256: String, byteLength: Long, pageCount: Int ->
            exclusive { client().open(uri, sha256, byteLength, pageCount) }
        }

        AsyncFunction("render") Coroutine { sessionId: String, page: Int, width: Int ->
            exclusive { client().render(sessionId, page, width) }
        }

        AsyncFunction("close") Coroutine { sessionId: String ->
            operation.withLock { withContext(Dispatchers.IO) { client?.close(sessionId) } }
            Unit
        }

        OnDestroy {
            client?.dispose()
            client = null
        }
    }

    private fun client(): DocumentPdfClient {
        val existing = client
        if (existing != null) return existing
        // Throws document_pdf_context_unavailable when no React context is attached, before any
        // client is built.
        val context = appContext.reactContext?.applicationContext
            ?: throw IllegalStateException("document_pdf_context_unavailable")
        val next = DocumentPdfClient(context)
        client = next
        return next
    }

    // Fails right away instead of waiting when another operation holds the lock.
    private suspend fun <T> exclusive(block: suspend () -> T): T {
        if (!operation.tryLock()) {
            throw IllegalStateException("document_pdf_busy")
        }
        return try {
            withContext(Dispatchers.IO) { block() }
        } finally {
            // Runs in finally so a block that throws still releases the lock for later calls.
            operation.unlock()
        }
    }
}
