package ro.talvarel.documentpdf

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.talvarel.host.ModuleHost
import ro.talvarel.host.Rejection

@RunWith(RobolectricTestRunner::class)
class DocumentPdfModuleTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  private val host = ModuleHost(context).apply { install(DocumentPdfModule()) }
  private val sha = "0".repeat(64)

  private fun openRejection(uri: String, length: Double) =
    assertThrows(Rejection::class.java) { host.call("DocumentPdf", "open", uri, sha, length, 1.0) }.message

  @Test
  fun openRefusesSourcesOutsideTheAppFoldersAndWrongLengths() {
    val outside = File.createTempFile("outside", ".pdf").apply { writeText("%PDF-1.4") }
    assertEquals("document_pdf_source_invalid", openRejection(outside.toURI().toString(), 8.0))
    val inside = File(context.filesDir, "inside.pdf").apply { writeText("%PDF-1.4") }
    assertEquals("document_pdf_size_invalid", openRejection(inside.toURI().toString(), 9.0))
  }
}
