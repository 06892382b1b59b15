package ro.talvarel.host

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import java.io.File
import java.security.MessageDigest
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import ro.talvarel.documentpdf.DocumentPdfService

/**
 * The OS's part for DocumentPdf, for the example host and the tests. On a device binding
 * DocumentPdfService starts it in a process of its own, isolated as the manifest asks. Here a bind
 * for it reaches the real service, built by Robolectric, and when the manifest declares the service
 * isolatedProcess the process takes an isolated uid (the uid is the whole test process's).
 */
object DocumentPdfHost {
  /** The sample PDF's pages, width to height in points: A4 and a page twice as high as wide. */
  val samplePages = listOf(595 to 842, 300 to 600)

  fun startService(context: Context) {
    val application = context.applicationContext as Application
    val intent = Intent(application, DocumentPdfService::class.java)
    val info = application.packageManager.getServiceInfo(intent.component!!, 0)
    if (info.flags and ServiceInfo.FLAG_ISOLATED_PROCESS != 0) ShadowProcess.setIsolatedUid()
    val service = Robolectric.buildService(DocumentPdfService::class.java, intent).create().get()
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, service.onBind(intent))
  }

  /** Writes the sample PDF (each page holds a blue block) and returns its sha256 and byte length. */
  fun writeSamplePdf(file: File): Pair<String, Long> {
    PDDocument().use { document ->
      samplePages.forEach { (width, height) ->
        val page = PDPage(PDRectangle(width.toFloat(), height.toFloat())).also(document::addPage)
        PDPageContentStream(document, page).use { content ->
          content.setNonStrokingColor(0.1f, 0.3f, 0.8f)
          content.addRect(width / 4f, height / 4f, width / 2f, height / 2f)
          content.fill()
        }
      }
      document.save(file)
    }
    val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
    return sha256 to file.length()
  }
}
