/*
 * Main-thread runnable that reports a failure to an ErrorReply. Mode 0 reports write_failed, and
 * any other mode reports read_failed, each with the exception's message. ReadBytesTask uses mode 1
 * when openBytes cannot read the picked document.
 */
package app.saf;

import bridge.ErrorReply;

public final class WriteFailureTask implements Runnable {
   public final int mode;
   public final ErrorReply callback;
   public final Exception error;

   public WriteFailureTask(ErrorReply callback, Exception error, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.error = error;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            this.callback.error("write_failed", this.error.getMessage(), null);
            return;
         }
         default: {
            this.callback.error("read_failed", this.error.getMessage(), null);
            return;
         }
      }
   }
}
