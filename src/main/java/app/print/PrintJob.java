/*
 * Prints one job through the Android print framework by asking the UI side for the document.
 * onLayout keeps the framework's layout callback and converts the chosen media size to points. It
 * then invokes onLayout on the bridge's channel with the job number and gives the answer to a
 * PrintLayoutCallback. onWrite writes documentData to the framework's destination, so the bytes
 * must be set before it runs. onLayoutFailed reports through the callback that onLayout kept, so
 * it must come after one.
 */
package app.print;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import plugin.PrintBridge;

/**
 * One print or raster job. As a print adapter it asks the UI for the document at the laid-out page
 * size and writes the bytes it gets back.
 */
public final class PrintJob extends PrintDocumentAdapter {
    public final Context context;
    public final PrintBridge bridge;
    public final int index;
    public final String documentName;
    public byte[] documentData;
    public LayoutResultCallback layoutCallback;

    public PrintJob(PrintBridge bridge, int index, String documentName) {
        this.context = bridge.context;
        this.bridge = bridge;
        this.index = index;
        this.documentName = documentName;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        this.layoutCallback = callback;
        // The media size is in mils; the UI gets points, 72 to the inch.
        PrintAttributes.MediaSize mediaSize = newAttributes.getMediaSize();
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("job", this.index);
        // For A4, 8270 x 11690 mils: 8270 * 72 / 1000 = 595.44 rounds to 595, and 11690 gives
        // 841.68, which rounds to 842.
        arguments.put("width", Math.round(mediaSize.getWidthMils() * 72 / 1000f));
        arguments.put("height", Math.round(mediaSize.getHeightMils() * 72 / 1000f));
        this.bridge.channel.invoke("onLayout", arguments, new PrintLayoutCallback(this));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try {
            // The destination belongs to the print framework, which closes it.
            new FileOutputStream(destination.getFileDescriptor()).write(this.documentData);
            // All pages are reported as written, whatever range the framework asked for, because
            // the whole document is always written.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.getMessage());
        }
    }

    public void onLayoutFailed(String message) {
        this.layoutCallback.onLayoutFailed(message);
    }
}
