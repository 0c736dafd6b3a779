/*
 * Reads EXTRA_STREAM as one Uri or as a list through the class-checked getters. Callers must check
 * the SDK level first, because these getters exist only from API 33.
 */
package support;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The typed forms of EXTRA_STREAM, for API 33 and up.
 */
public final class StreamExtras {
   public static Uri getStream(Intent intent) {
      return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
   }

   public static ArrayList<Uri> getStreams(Intent intent) {
      return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
   }
}
