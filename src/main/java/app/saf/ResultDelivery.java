/*
 * Delivers a finished list to the reply on the main thread. Both modes call success with the same
 * list: ReadBytesTask posts mode 0 for readMany, and ReadOrListTask posts mode 1 for listTree.
 */
package app.saf;

import channel.CallResult;

import java.util.ArrayList;

public final class ResultDelivery implements Runnable {
   public final int mode;
   public final CallResult callback;
   public final ArrayList results;

   public ResultDelivery(CallResult callback, ArrayList results, int mode) {
      this.mode = mode;
      this.callback = callback;
      this.results = results;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            this.callback.success(this.results);
            return;
         default:
            this.callback.success(this.results);
            return;
      }
   }
}
