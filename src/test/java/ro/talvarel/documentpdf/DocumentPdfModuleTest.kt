/*
 * Drives the DocumentPdf module through a ModuleHost. Open takes a file URI, SHA-256, byte length
 * and page count and returns a session id. Render draws a page at a given density to a PNG, and
 * close deletes that session's cache folder. Failures surface as Rejection messages carrying an
 * error code. The DocumentPdfLimits checks behind them are tested directly, where they throw
 * IllegalArgumentException with the same codes.
 */
package ro.talvarel.documentpdf

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.security.MessageDigest
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowProcess
import ro.talvarel.host.DocumentPdfHost
import ro.talvarel.host.ModuleHost
import ro.talvarel.host.Rejection

@RunWith(RobolectricTestRunner::class)
class DocumentPdfModuleTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  private val host = ModuleHost(context).apply { install(DocumentPdfModule()) }
  /**
   * A well-formed lowercase hash for calls expected to fail before the hash is compared with the
   * file.
   */
  private val sha = "0".repeat(64)
  private val sample = File(context.filesDir, "sample.pdf")

  private fun openRejection(uri: String, length: Double) =
    assertThrows(Rejection::class.java) { host.call("DocumentPdf", "open", uri, sha, length, 1.0) }.message

  /**
   * Uses the file's real digest and length unless a test overrides them; all numbers are passed as
   * doubles.
   */
  private fun open(file: File, pages: Int = 2, sha256: String = digest(file)) =
    host.call("DocumentPdf", "open", file.toURI().toString(), sha256, file.length().toDouble(), pages.toDouble()) as Map<*, *>

  private fun rejection(call: () -> Unit) = assertThrows(Rejection::class.java) { call() }.message

  /**
   * Lowercase hex, two digits per byte; an uppercase hash is refused as invalid.
   */
  private fun digest(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  private fun code(call: () -> Unit) = assertThrows(IllegalArgumentException::class.java) { call() }.message

  @Test
  fun opensRendersBothPagesAndCloses() {
    DocumentPdfHost.startService(context)
    DocumentPdfHost.writeSamplePdf(sample)
    val session = open(sample)["sessionId"]
    // Page indices are zero-based, so the two sample pages are 0 and 1, and page 2 is refused
    // below.
    DocumentPdfHost.samplePages.forEachIndexed { page, (width, height) ->
      val result = host.call("DocumentPdf", "render", session, page.toDouble(), 300.0) as Map<*, *>
      val png = ImageIO.read(File(URI(result["uri"] as String)))
      val expected = DocumentPdfLimits.dimensions(width, height, 300)
      assertEquals(expected, result["width"] to result["height"])
      assertEquals(expected, png.width to png.height)
      // The page's blue block covers the middle, its margin stays white.
      assertNotEquals(-1, png.getRGB(png.width / 2, png.height / 2))
      assertEquals(-1, png.getRGB(2, 2))
    }
    host.call("DocumentPdf", "close", session)
    // Closing removes the session's folder under cacheDir/document-pdf-viewer.
    assertFalse(File(context.cacheDir, "document-pdf-viewer/$session").exists())
  }

  @Test
  fun refusesAWrongHashPageCountOrPage() {
    DocumentPdfHost.startService(context)
    DocumentPdfHost.writeSamplePdf(sample)
    // A hash that does not match the file, or a page count the file does not have, is refused at
    // open.
    assertEquals("document_pdf_hash_mismatch", rejection { open(sample, sha256 = "a".repeat(64)) })
    assertEquals("document_pdf_pages_invalid", rejection { open(sample, pages = 3) })
    val session = open(sample)["sessionId"]
    assertEquals("document_pdf_page_invalid", rejection { host.call("DocumentPdf", "render", session, 2.0, 300.0) })
  }

  @Test
  fun refusesWhatTheRendererCannotOpenAndARendererThatIsNotIsolated() {
    DocumentPdfHost.startService(context)
    val locked = File(context.filesDir, "locked.pdf")
    // Protected with a user password, which open refuses rather than prompting for.
    PDDocument().use { it.addPage(PDPage()); it.protect(StandardProtectionPolicy("owner", "user", AccessPermission())); it.save(locked) }
    assertEquals("document_pdf_password_unsupported", rejection { open(locked, pages = 1) })
    val broken = File(context.filesDir, "broken.pdf").apply { writeText("%PDF-1.4\nno objects here\n") }
    // A PDF header with no objects is refused as invalid.
    assertEquals("document_pdf_invalid", rejection { open(broken, pages = 1) })
    DocumentPdfHost.writeSamplePdf(sample)
    // With the process uid set to the app's own uid the renderer is not isolated, so open is
    // refused.
    ShadowProcess.setUid(context.applicationInfo.uid)
    assertEquals("document_pdf_isolation_unavailable", rejection { open(sample) })
  }

  @Test
  fun openRefusesSourcesOutsideTheAppFoldersAndWrongLengths() {
    // Only files inside the app folders are accepted: a temp file, a query string, a ../ path into
    // a sibling folder whose name merely starts with filesDir's path, and the viewer's own cache
    // output are refused, while a length other than the file's 8 bytes gives size_invalid.
    val outside = File.createTempFile("outside", ".pdf").apply { writeText("%PDF-1.4") }
    assertEquals("document_pdf_source_invalid", openRejection(outside.toURI().toString(), 8.0))
    val inside = File(context.filesDir, "inside.pdf").apply { writeText("%PDF-1.4") }
    assertEquals("document_pdf_size_invalid", openRejection(inside.toURI().toString(), 9.0))
    assertEquals("document_pdf_source_invalid", openRejection(inside.toURI().toString() + "?page=1", 8.0))
    val sibling = File(context.filesDir.path + "x", "inside.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
    assertEquals("document_pdf_source_invalid", openRejection(File(context.filesDir, "../${sibling.parentFile!!.name}/inside.pdf").toURI().toString(), 8.0))
    val viewer = File(context.cacheDir, "document-pdf-viewer/own.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4") }
    assertEquals("document_pdf_source_invalid", openRejection(viewer.toURI().toString(), 8.0))
  }

  @Test
  fun limitsBoundTheImageAndTheDocument() {
    // Both results keep the page's aspect ratio, 1:10 and 1:2; densities of 255 and 1441 and a 1
    // by 5000 page are refused.
    assertEquals(409 to 4090, DocumentPdfLimits.dimensions(100, 1000, 1440))
    assertEquals(1224 to 2448, DocumentPdfLimits.dimensions(300, 600, 1440))
    assertEquals("document_pdf_page_invalid", code { DocumentPdfLimits.dimensions(600, 800, 255) })
    assertEquals("document_pdf_page_invalid", code { DocumentPdfLimits.dimensions(600, 800, 1441) })
    assertEquals("document_pdf_page_invalid", code { DocumentPdfLimits.dimensions(1, 5000, 1440) })
    // identity checks hash, size and page count: an uppercase hash, 4 bytes, MAX_BYTES + 1 and 101
    // pages are refused, while 5 bytes and 1 page pass.
    assertEquals("document_pdf_hash_invalid", code { DocumentPdfLimits.identity("A".repeat(64), 5, 1) })
    assertEquals("document_pdf_size_invalid", code { DocumentPdfLimits.identity(sha, 4, 1) })
    assertEquals("document_pdf_size_invalid", code { DocumentPdfLimits.identity(sha, DocumentPdfLimits.MAX_BYTES + 1, 1) })
    assertEquals("document_pdf_pages_invalid", code { DocumentPdfLimits.identity(sha, 5, 101) })
    // Free space must cover ATTENDANCE_RESERVE plus 24 MiB plus the requested bytes: with 10
    // requested, exactly that sum passes and one byte less is refused.
    DocumentPdfLimits.requireSpace(DocumentPdfLimits.ATTENDANCE_RESERVE + 24L * 1024 * 1024 + 10, 10)
    assertEquals("document_pdf_space_unavailable", code { DocumentPdfLimits.requireSpace(DocumentPdfLimits.ATTENDANCE_RESERVE + 24L * 1024 * 1024 + 9, 10) })
  }
}
