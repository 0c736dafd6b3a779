/*
 * Bundles a result with its destination so it can be applied later. The type of target depends on
 * mode and is cast without a check, so a mismatched pair throws ClassCastException in run.
 */
package task;

import app.saf.ShareIntentHandler;

import channel.CallResult;

import java.util.List;

/**
 * Runs on the main thread. Mode 3 adds stored share paths to the handler's pending files, mode 4
 * replies the Uri as a string, and any other mode (5 bytes, 6 text) replies the value itself.
 */
public final class MainThreadTask implements Runnable {
   public final int mode;
   public final Object target;
   public final Object value;

   public MainThreadTask(int mode, Object target, Object value) {
      this.mode = mode;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 3:
            ((ShareIntentHandler) this.target).pendingFiles.addAll((List) this.value);
            return;
         case 4:
            ((CallResult) this.target).success(this.value.toString());
            return;
         default:
            ((CallResult) this.target).success(this.value);
            return;
      }
   }
}
