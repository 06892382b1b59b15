/*
 * Guards every step of taking in a PDF: it checks the declared identity, checks free storage,
 * sizes the page bitmap, resolves a file URI under allowed roots, and copies bytes while verifying
 * length, header and SHA-256. Each check fails through require with a "document_pdf_" message,
 * which DocumentPdfService passes on as its reply error when thrown inside its handler. The object
 * keeps no state, so its checks can run in any order.
 */
package ro.talvarel.documentpdf

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import kotlin.math.floor
import kotlin.math.sqrt

object DocumentPdfLimits {
    const val MAX_BYTES: Long = 10L * 1024 * 1024
    const val MAX_PAGES: Int = 100
    const val MAX_IMAGE_BYTES: Long = 12L * 1024 * 1024
    const val MAX_PIXELS: Int = 3_000_000
    const val TIMEOUT_MS: Long = 20_000
    const val ATTENDANCE_RESERVE: Long = 256L * 1024 * 1024

    /**
     * The hash must be 64 lowercase hex characters, so uppercase input fails. The minimum of 5
     * bytes is the length of the "%PDF-" header that copyVerified checks.
     */
    fun identity(sha256: String, byteLength: Long, pageCount: Int) {
        require(sha256.matches(Regex("[a-f0-9]{64}"))) { "document_pdf_hash_invalid" }
        require(byteLength in 5..MAX_BYTES) { "document_pdf_size_invalid" }
        require(pageCount in 1..MAX_PAGES) { "document_pdf_pages_invalid" }
    }

    /**
     * Example: a 10 MiB document needs at least 10 + 256 + 24 = 290 MiB available.
     */
    fun requireSpace(available: Long, documentBytes: Long = 0L) {
        // Reserve plus 24 MiB of headroom on top of the document itself.
        require(available >= documentBytes + ATTENDANCE_RESERVE + 24L * 1024 * 1024) { "document_pdf_space_unavailable" }
    }

    /**
     * Width is the smallest of three: the requested width, the width that holds height at 4096,
     * and the width that keeps area within MAX_PIXELS. Example: a 612x792 page asked at 1440 gives
     * a ratio of about 1.294, so 1440 wins over 3165 and 1522, and height is floor(1863.5) = 1863.
     */
    fun dimensions(pageWidth: Int, pageHeight: Int, requestedWidth: Int): Pair<Int, Int> {
        require(pageWidth > 0 && pageHeight > 0 && requestedWidth in 256..1440) { "document_pdf_page_invalid" }
        val ratio = pageHeight.toDouble() / pageWidth
        val width = floor(minOf(requestedWidth.toDouble(), 4096 / ratio, sqrt(MAX_PIXELS / ratio))).toInt()
        val height = floor(width * ratio).toInt()
        // Rechecked after flooring, since an extremely tall page can floor width to 0.
        require(width > 0 && height in 1..4096 && width.toLong() * height <= MAX_PIXELS) { "document_pdf_page_invalid" }
        return width to height
    }

    /**
     * Canonicalizing resolves ".." and symlinks before the prefix test. The appended separator
     * rejects a sibling such as "docs2" under root "docs", and it also rejects the root itself.
     */
    fun sourceFile(uri: String, roots: List<File>): File {
        val parsed = URI(uri)
        require(parsed.scheme == "file" && parsed.authority == null && parsed.query == null && parsed.fragment == null) { "document_pdf_source_invalid" }
        val file = File(parsed).canonicalFile
        require(roots.any { file.path.startsWith("${it.canonicalPath}${File.separator}") } && file.isFile) { "document_pdf_source_invalid" }
        return file
    }

    /**
     * Chunks of 32 KiB are hashed and written as they arrive, so output may already hold data when
     * a check throws. The interrupt flag is checked once per chunk.
     */
    fun copyVerified(input: InputStream, output: OutputStream, expectedBytes: Long, expectedHash: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        val signature = ByteArray(5)
        var total = 0L
        while (true) {
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            val read = input.read(buffer)
            if (read == -1) break
            require(read > 0 && total + read <= expectedBytes && total + read <= MAX_BYTES) { "document_pdf_size_invalid" }
            // The first five bytes are gathered even across split reads. Example: reads of 3 and
            // then 4 bytes copy 3 bytes at offset 0 and then 2 bytes at offset 3.
            if (total < signature.size) System.arraycopy(buffer, 0, signature, total.toInt(), minOf(read, signature.size - total.toInt()))
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            total += read
        }
        require(total == expectedBytes && signature.contentEquals("%PDF-".toByteArray(Charsets.US_ASCII))) { "document_pdf_invalid" }
        // The hex is lowercase to match the pattern that identity enforces.
        require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == expectedHash) { "document_pdf_hash_mismatch" }
    }
}
