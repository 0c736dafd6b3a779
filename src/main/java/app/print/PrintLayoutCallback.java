/*
 * Handles the channel's reply to a layout request for a print job. A byte array is stored as the
 * job's document data, and the layout is reported finished as a document type; any other result,
 * an error or notImplemented reports a failed layout.
 */
package app.print;

import android.print.PrintDocumentInfo;

import channel.CallResult;

public final class PrintLayoutCallback implements CallResult {
    public final PrintJob job;

    public PrintLayoutCallback(PrintJob job) {
        this.job = job;
    }

    @Override
    public final void notImplemented() {
        job.onLayoutFailed("notImplemented");
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        job.onLayoutFailed(errorMessage);
    }

    @Override
    public final void success(Object result) {
        if (result instanceof byte[]) {
            job.documentData = (byte[]) result;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(job.documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
            // true marks the layout as changed, so the new document data is treated as new
            // content.
            job.layoutCallback.onLayoutFinished(info, true);
            return;
        }
        job.onLayoutFailed("Unknown data received");
    }
}
