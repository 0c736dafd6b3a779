/*
 * Drives the printing channel in Robolectric the way the UI would. start builds HostActivity,
 * which registers PrintBridge, then installs a UI-side handler that logs every method and argument
 * map the bridge invokes. Raster tests build real PDFs with PDFBox, call rasterPdf and wait for
 * the background render. They then check the order of onPageRasterized and onRasterFinished events
 * and the pixel data. Print tests call printPdf and let ShadowPrintManager run layout and write,
 * then check the saved bytes or the recorded failure message.
 */
package app.print;

import static host.Reply.args;
import static host.Reply.call;
import static host.Reply.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import host.HostActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import plugin.CallChannel;

import standins.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PrintingChannelTest {
   /**
    * events and arguments stay aligned: entry i of each list comes from the same call.
    */
   private final List<String> events = new ArrayList<>();
   private final List<Map<String, Object>> arguments = new ArrayList<>();

   /**
    * Starts HostActivity; the UI side records each native call and answers onLayout with answer.
    */
   private void start(Object answer) {
      // setup runs onCreate, which registers PrintBridge on the printing channel, so the handler
      // installed below answers the bridge's calls.
      Robolectric.buildActivity(HostActivity.class).setup();
      CallChannel.named("printing").onInvoke((call, result) -> {
         this.events.add(call.method);
         this.arguments.add((Map<String, Object>) call.arguments);
         // An Exception answer becomes an error reply carrying its message; anything else, null
         // included, is sent back as a success.
         if (answer instanceof Exception) {
            result.error("layout", ((Exception) answer).getMessage(), null);
         } else {
            result.success(answer);
         }
      });
   }

   @Before
   public void clearSpooler() {
      // lastFailure is static, so without this reset a failure from an earlier test would carry
      // into the next one.
      ShadowPrintManager.lastFailure = null;
   }

   /**
    * A Letter-sized PDF (612 x 792 pt) whose pages each have a black square.
    */
   public static byte[] pdf(int pages) throws Exception {
      try (PDDocument document = new PDDocument()) {
         for (int index = 0; index < pages; index++) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
               // The square spans 100 to 300 points on both axes, counted from the bottom-left
               // corner.
               content.addRect(100, 100, 200, 200);
               content.fill();
            }
         }
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         document.save(output);
         return output.toByteArray();
      }
   }

   private void raster(byte[] doc, List<Integer> pages) {
      // rasterPdf replies true at once; rendering runs later on PrintBridge's executor, so the
      // events are checked only after onRasterFinished arrives.
      assertEquals(true, call("printing", "rasterPdf", args("doc", doc, "pages", pages, "scale", 2.0, "job", 3)).value);
      idleUntil(() -> this.events.contains("onRasterFinished"));
   }

   @Test
   public void rasterPdfSendsEachPageThenTheEnd() throws Exception {
      this.start(null);
      this.raster(pdf(2), null);
      // Two pages give two page events and then one finish, in that order.
      assertEquals(Arrays.asList("onPageRasterized", "onPageRasterized", "onRasterFinished"), this.events);
      Map<String, Object> page = this.arguments.get(1);
      // 612 x 792 points at scale 2.0 give 1224 x 1584 pixels, and job 3 comes back unchanged.
      assertEquals(Arrays.asList(1224, 1584, 3), Arrays.asList(page.get("width"), page.get("height"), page.get("job")));
      byte[] image = (byte[]) page.get("image");
      // Four bytes per pixel: 1224 * 1584 * 4 = 7,755,264.
      assertEquals(1224 * 1584 * 4, image.length);
      // White margin at the top left, black square inside (PDF y runs up from the bottom).
      int black = ((1584 - 400) * 1224 + 400) * 4;
      // Pixel (400, 1184) is point (200, 200) at scale 2, the centre of the square, because 1584 -
      // 400 = 1184 rows from the top. Its four bytes must differ from the white top-left pixel.
      assertFalse(Arrays.equals(image, 0, 4, image, black, black + 4));
      // A null error marks a render that finished cleanly.
      assertNull(this.arguments.get(2).get("error"));
      assertEquals(3, this.arguments.get(2).get("job"));
   }

   @Test
   public void rasterPdfRendersOnlyTheListedPagesAndReportsBadDocuments() throws Exception {
      this.start(null);
      // Only the listed page is rendered, so a single page event comes before the finish.
      this.raster(pdf(2), Arrays.asList(1));
      assertEquals(Arrays.asList("onPageRasterized", "onRasterFinished"), this.events);

      this.events.clear();
      this.arguments.clear();
      // Bytes that do not parse as a PDF give no page events, only a finish carrying a non-null
      // error.
      this.raster("not a pdf".getBytes(), null);
      assertEquals(Arrays.asList("onRasterFinished"), this.events);
      assertNotNull(this.arguments.get(0).get("error"));
   }

   @Test
   public void printPdfWritesTheLaidOutBytes() throws Exception {
      byte[] document = pdf(1);
      // The PDF bytes are what the UI handler answers to onLayout.
      this.start(document);
      assertEquals(true, call("printing", "printPdf", args("name", "Set list", "job", 7)).value);
      // Only onLayout crosses the channel; the write needs no further call to the UI.
      assertEquals(Arrays.asList("onLayout"), this.events);
      Map<String, Object> layout = this.arguments.get(0);
      // 595 x 842 are the rounded points onLayout computed from the media size the print manager
      // laid out with.
      assertEquals(Arrays.asList(7, 595, 842), Arrays.asList(layout.get("job"), layout.get("width"), layout.get("height")));
      // The saved file is named after the printPdf name.
      File printed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed/Set list.pdf");
      assertArrayEquals(document, Files.readAllBytes(printed.toPath()));
      assertNull(ShadowPrintManager.lastFailure);
   }

   @Test
   public void layoutFailsWithoutBytes() {
      // A String answer is not document bytes, so layout fails with the message checked below.
      this.start("text");
      call("printing", "printPdf", args("name", "a", "job", 1));
      assertEquals("Unknown data received", ShadowPrintManager.lastFailure);

      // Each start builds a fresh activity and a new UI handler; the error reply's message becomes
      // the layout failure.
      this.start(new Exception("no layout"));
      call("printing", "printPdf", args("name", "b", "job", 2));
      assertEquals("no layout", ShadowPrintManager.lastFailure);

      // With no UI handler the invoke is answered notImplemented, and that text becomes the
      // failure message.
      CallChannel.named("printing").onInvoke(null);
      call("printing", "printPdf", args("name", "c", "job", 3));
      assertEquals("notImplemented", ShadowPrintManager.lastFailure);
   }
}
