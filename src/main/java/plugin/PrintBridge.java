/*
 * Answers printing-channel calls from the UI. rasterPdf builds a job with no name and queues a
 * BackgroundTask on a single-thread executor, so raster jobs run one at a time in call order. The
 * outcome of each raster job comes later through onRasterFinished. printPdf gives a named PrintJob
 * to the system PrintManager, which then drives that job's onLayout and onWrite.
 */
package plugin;

import android.content.Context;
import android.print.PrintManager;

import app.print.BackgroundTask;
import app.print.PrintJob;

import bridge.CallHandler;

import channel.CallResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import support.ChannelCall;

/**
 * Serves the printing channel: rasterizes PDF pages on one background thread and hands print jobs
 * to the system print manager.
 */
public final class PrintBridge implements CallHandler {
    public final Context context;
    public final CallChannel channel;
    public final ExecutorService executor;

    public PrintBridge(Context context, CallChannel channel) {
        this.context = context;
        this.channel = channel;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void onMethodCall(ChannelCall call, CallResult result) {
        switch (call.method) {
            case "rasterPdf": {
                // A null page list means all pages; the scale rides in the task's callback slot.
                List pages = (List) call.argument("pages");
                PrintJob printJob = new PrintJob(this, (Integer) call.argument("job"), null);
                // This reply only accepts the request; rendering has not started yet.
                result.success(true);
                // The page list is copied into a new list, so the task holds its own copy.
                this.executor.execute(new BackgroundTask(printJob, (byte[]) call.argument("doc"), pages == null ? null : new ArrayList<>(pages), call.argument("scale"), 0));
                return;
            }
            case "printPdf": {
                String name = (String) call.argument("name");
                PrintManager printManager = (PrintManager) this.context.getSystemService(Context.PRINT_SERVICE);
                result.success(true);
                // Null attributes leave the print settings to the framework's defaults.
                printManager.print(name, new PrintJob(this, (Integer) call.argument("job"), name), null);
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * A null error tells the UI the raster job ended without failure; no reply is expected.
     */
    public final void onRasterFinished(PrintJob job, String error) {
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("job", job.index);
        arguments.put("error", error);
        this.channel.invoke("onRasterFinished", arguments, null);
    }
}
