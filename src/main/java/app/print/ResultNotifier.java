/*
 * Runs on the main thread after page rendering ends and reports the job and its error, null on
 * success, to the bridge. Every mode value makes the same call.
 */
package app.print;

public final class ResultNotifier implements Runnable {
    public final int mode;
    public final PrintJob job;
    public final String error;

    public ResultNotifier(PrintJob job, String error, int mode) {
        this.mode = mode;
        this.job = job;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.job.bridge.onRasterFinished(this.job, this.error);
                return;
            default:
                this.job.bridge.onRasterFinished(this.job, this.error);
                return;
        }
    }
}
