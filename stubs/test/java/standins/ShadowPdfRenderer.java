// Stand-in for the device's PDF page renderer (pdfium), which Robolectric lacks: shadows of
// PdfRenderer and PdfRenderer.Page that open the document with PDFBox and render its pages.
package standins;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Renders PDFs with PDFBox; page shadows share the renderer's loaded document and read pages by
 * index.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
   @RealObject
   private PdfRenderer realRenderer;
   private PDDocument document;

   @Implementation
   protected void __constructor__(ParcelFileDescriptor input) throws IOException {
      this.document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
   }

   @Implementation
   protected int getPageCount() {
      return this.document.getNumberOfPages();
   }

   @Implementation
   protected PdfRenderer.Page openPage(int index) {
      // Opens pages with no checks, unlike Android, which throws while another page is open.
      return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, ClassParameter.from(PdfRenderer.class, this.realRenderer), ClassParameter.from(int.class, index));
   }

   @Implementation
   protected void close() throws IOException {
      this.document.close();
   }

   @Implements(PdfRenderer.Page.class)
   public static class ShadowPage {
      private PDDocument document;
      private int index;

      @Implementation
      protected void __constructor__(PdfRenderer renderer, int index) {
         this.document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
         this.index = index;
      }

      private PDRectangle box() {
         return this.document.getPage(this.index).getMediaBox();
      }

      @Implementation
      protected int getWidth() {
         return (int) this.box().getWidth();
      }

      @Implementation
      protected int getHeight() {
         return (int) this.box().getHeight();
      }

      /**
       * Renders at the matrix's x scale into the bitmap's top left corner.
       */
      @Implementation
      protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
         float[] values = new float[9];
         transform.getValues(values);
         BufferedImage image;
         try {
            // Uses only the matrix's x scale, ignoring translation, destClip and renderMode, which
            // Android applies.
            image = new PDFRenderer(this.document).renderImage(this.index, values[Matrix.MSCALE_X]);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
         int width = Math.min(image.getWidth(), destination.getWidth());
         int height = Math.min(image.getHeight(), destination.getHeight());
         destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
      }

      @Implementation
      protected void close() {
      }
   }
}
