/*
 * Main-thread runnable that turns a failed storage call into an error reply. Mode 0 reports
 * list_failed, and any other mode reports read_failed. Each reply carries the exception's message
 * and no details.
 */
package app.saf;

import channel.CallResult;

public final class ListFailureTask implements Runnable {
   public final int mode;
   public final CallResult callback;
   public final Exception error;

   public ListFailureTask(CallResult callback, Exception error, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.error = error;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            this.callback.error("list_failed", this.error.getMessage(), null);
            return;
         }
         default: {
            this.callback.error("read_failed", this.error.getMessage(), null);
            return;
         }
      }
   }
}
