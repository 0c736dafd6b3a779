/*
 * Stream helpers that leave closing to the caller, except closeFinally. copy reads 8 KB chunks
 * until read returns -1 and returns the total byte count. writeText encodes the whole string in
 * one write.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public final class StreamUtils {
   public static long copy(InputStream input, OutputStream output) throws IOException {
      byte[] buffer = new byte[8192];
      long copied = 0L;
      int read;
      while ((read = input.read(buffer)) >= 0) {
         output.write(buffer, 0, read);
         copied += read;
      }

      return copied;
   }

   /**
    * Closes after cause was thrown; a failure while closing is added to cause as suppressed.
    */
   public static void closeFinally(Closeable closeable, Throwable cause) {
      try {
         closeable.close();
      } catch (Throwable e) {
         // cause must be non-null; otherwise addSuppressed throws a NullPointerException in place
         // of the close failure.
         cause.addSuppressed(e);
      }
   }

   public static void writeText(OutputStream output, String text, Charset charset) throws IOException {
      output.write(text.getBytes(charset));
   }
}
