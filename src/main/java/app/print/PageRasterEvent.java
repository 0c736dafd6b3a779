/*
 * Runs on the main thread for one rendered page and sends its RGBA bytes, width, height and job
 * index to the channel method onPageRasterized, with no reply expected.
 */
package app.print;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class PageRasterEvent implements Runnable {
    public final PrintJob job;
    public final int height;
    public final ByteBuffer rgba;
    public final int width;

    public PageRasterEvent(PrintJob job, ByteBuffer rgba, int width, int height) {
        this.job = job;
        this.rgba = rgba;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        PrintJob printJob = this.job;
        // The buffer was made with ByteBuffer.allocate, so it has a backing array, which is sent
        // whole without copying.
        byte[] image = this.rgba.array();
        HashMap<String, Object> arguments = new HashMap<>();
        arguments.put("image", image);
        arguments.put("width", this.width);
        arguments.put("height", this.height);
        arguments.put("job", printJob.index);
        printJob.bridge.channel.invoke("onPageRasterized", arguments, null);
    }
}
