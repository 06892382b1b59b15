// Stand-in for the native PDF renderer behind android.graphics.pdf.PdfRenderer, which does not run
// under Robolectric: Robolectric shadows of PdfRenderer and PdfRenderer.Page with the members that
// DocumentPdfService calls, handing the reading of the document and the drawing of its pages to
// Apache PDFBox. src/test/resources/robolectric.properties lists them for the tests and the example host.
package shadows.android.graphics.pdf

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.rendering.RenderDestination
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
  @RealObject private lateinit var realRenderer: PdfRenderer
  private lateinit var input: ParcelFileDescriptor
  private var document: PDDocument? = null
  internal var pageOpen = false

  /**
   * Reads the whole document here: in one process the service gets the very descriptor that the
   * client closes once OPEN is answered, where a device hands the renderer a copy of its own.
   */
  @Implementation
  fun __constructor__(input: ParcelFileDescriptor) {
    this.input = input
    val bytes = FileInputStream(input.fileDescriptor).readBytes()
    document = try {
      Loader.loadPDF(bytes)
    } catch (error: InvalidPasswordException) {
      // PdfRenderer refuses a document that needs a password with a SecurityException.
      throw SecurityException(error.message)
    }
  }

  @Implementation
  fun getPageCount(): Int = document().numberOfPages

  @Implementation
  fun openPage(index: Int): PdfRenderer.Page {
    check(!pageOpen) { "Current page not closed" }
    require(index in 0 until document().numberOfPages) { "Invalid page index" }
    return Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(realRenderer, index))
  }

  /** Closes the document and the descriptor the renderer was given. */
  @Implementation
  fun close() {
    check(!pageOpen) { "Current page not closed" }
    document().close()
    document = null
    input.close()
  }

  internal fun document(): PDDocument = checkNotNull(document) { "Already closed" }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
  private lateinit var renderer: ShadowPdfRenderer
  private var index = 0
  private var pointsWide = 0f
  private var pointsHigh = 0f
  private var closed = false

  @Implementation
  fun __constructor__(renderer: PdfRenderer, index: Int) {
    this.renderer = Shadow.extract(renderer)
    this.index = index
    // The size in points (1/72 inch) as the page is shown: a page turned a quarter swaps its sides.
    val page = this.renderer.document().getPage(index)
    val turned = page.rotation % 180 != 0
    pointsWide = if (turned) page.cropBox.height else page.cropBox.width
    pointsHigh = if (turned) page.cropBox.width else page.cropBox.height
    this.renderer.pageOpen = true
  }

  @Implementation
  fun getWidth(): Int = pointsWide.toInt()

  @Implementation
  fun getHeight(): Int = pointsHigh.toInt()

  /** Draws the page over the bitmap's pixels, scaled to fill the bitmap (no clip, no transform). */
  @Implementation
  fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
    check(!closed) { "Already closed" }
    require(destClip == null && transform == null) { "only whole-bitmap rendering is stood in for" }
    val width = destination.width
    val height = destination.height
    val page = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    page.createGraphics().apply {
      // PDFBox clears the page area to the background first: keep it transparent.
      background = Color(0, true)
      val target = if (renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT) RenderDestination.PRINT else RenderDestination.VIEW
      PDFRenderer(renderer.document()).renderPageToGraphics(index, this, width / pointsWide, height / pointsHigh, target)
      dispose()
    }
    val pixels = IntArray(width * height).also { destination.getPixels(it, 0, width, 0, 0, width, height) }
    val canvas = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, pixels, 0, width) }
    canvas.createGraphics().apply {
      drawImage(page, 0, 0, null)
      dispose()
    }
    destination.setPixels(canvas.getRGB(0, 0, width, height, pixels, 0, width), 0, width, 0, 0, width, height)
  }

  @Implementation
  fun close() {
    check(!closed) { "Already closed" }
    closed = true
    renderer.pageOpen = false
  }
}
