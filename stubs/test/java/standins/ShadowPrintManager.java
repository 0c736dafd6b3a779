// Stand-in for the device's print spooler and its print dialog, which Robolectric lacks: a shadow
// of PrintManager.print that runs the adapter as the dialog does (start, layout, write into
// cache/printed/<name>.pdf, finish). The last layout or write failure is kept in lastFailure.
package standins;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
   public static CharSequence lastFailure;

   /**
    * Lays out with the given attributes, or A4 when there are none.
    */
   @Implementation
   protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      lastFailure = null;
      File output = new File(new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed"), printJobName + ".pdf");
      output.getParentFile().mkdirs();
      PrintAttributes layoutAttributes = attributes != null ? attributes : new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
      adapter.onStart();
      adapter.onLayout(null, layoutAttributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
         @Override
         public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.parseMode("w"))) {
               adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                  @Override
                  public void onWriteFailed(CharSequence error) {
                     lastFailure = error;
                  }
               });
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
            adapter.onFinish();
         }

         @Override
         public void onLayoutFailed(CharSequence error) {
            lastFailure = error;
            adapter.onFinish();
         }
      }, null);
      return null;
   }
}
