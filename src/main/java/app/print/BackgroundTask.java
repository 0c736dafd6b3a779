/*
 * Runs one of three background jobs, chosen by mode, and reports each result back through a
 * main-thread handler. Mode 0 writes PDF bytes to a cache file, renders the chosen pages to RGBA
 * bitmaps with PdfRenderer, posts every page and then a completion notice. Mode 1 clears old
 * incoming entries, then stores shared text or copies shared content URIs into a new timestamped
 * cache folder and posts the saved paths. Any other mode writes bytes to a URI through the content
 * resolver and posts success or failure. The four object fields are cast differently per mode, so
 * callers must fill them to match.
 */
package app.print;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.saf.SafBridge;
import app.saf.ShareIntentHandler;
import app.saf.WriteFailureTask;

import channel.CallResult;

import collection.ListUtils;

import files.FileWalk;
import files.FileWalkIterator;

import task.MainThreadTask;

import text.StringHelpers;
import text.TextEncoding;

import streams.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: 0 renders pages, 1 stores incoming shares, and every other value
     * writes bytes to a URI.
     */
    public final int mode;
    /**
     * The meaning of callback, extra, payload and target depends on mode; in mode 0, for instance,
     * callback holds the Double scale and extra the page index list.
     */
    public final Object callback;
    public final Object extra;
    public final Serializable payload;
    public final Object target;

    /**
     * Sets mode 2, which lands in the default branch, with the URI in extra and the bytes in
     * payload, as that branch reads them.
     */
    public BackgroundTask(SafBridge safBridge, Uri uri, byte[] bytes, CallResult resultCallback) {
        this.mode = 2;
        this.target = safBridge;
        this.extra = uri;
        this.payload = bytes;
        this.callback = resultCallback;
    }

    /**
     * The arguments must match the casts of the chosen mode in run; a mismatched type fails there
     * with ClassCastException.
     */
    public BackgroundTask(Object target, Serializable payload, Serializable extra, Object callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    PrintJob printJob = (PrintJob) this.target;
                    byte[] documentBytes = (byte[]) this.payload;
                    ArrayList pages = (ArrayList) this.extra;
                    Double scale = (Double) this.callback;
                    String error = null;
                    File tempFile = null;
                    FileInputStream fileInputStream = null;
                    ParcelFileDescriptor descriptor = null;
                    PdfRenderer pdfRenderer = null;
                    try {
                        // PdfRenderer reads from a seekable file descriptor, so the in-memory
                        // bytes are first written to a cache file.
                        tempFile = File.createTempFile("printing", null, printJob.context.getCacheDir());
                        FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
                        try {
                            fileOutputStream.write(documentBytes);
                        } catch (Throwable e) {
                            StreamUtils.closeFinally(fileOutputStream, e);
                            throw e;
                        }
                        fileOutputStream.close();
                        fileInputStream = new FileInputStream(tempFile);
                        // The duplicate descriptor is separate from the stream's own, so the
                        // renderer and the stream are each closed in the finally block.
                        descriptor = ParcelFileDescriptor.dup(fileInputStream.getFD());
                        pdfRenderer = new PdfRenderer(descriptor);
                        // Deleting right after opening works because the open descriptor keeps the
                        // content readable; the finally block tries again if this fails.
                        if (!tempFile.delete()) {
                            Log.e("PDF", "Unable to delete temporary file");
                        }
                        // A null list renders every page in order; otherwise it lists page
                        // indices, so [2, 0] renders page 2 and then page 0, with a count of 2.
                        int pageCount = pages != null ? pages.size() : pdfRenderer.getPageCount();
                        for (int index = 0; index < pageCount; index++) {
                            PdfRenderer.Page page = pdfRenderer.openPage(pages == null ? index : ((Integer) pages.get(index)).intValue());
                            // Page size is multiplied by scale and truncated; a 612 x 792 page at
                            // 2.0 gives a 1224 x 1584 bitmap.
                            int width = (int) (page.getWidth() * scale);
                            int height = (int) (page.getHeight() * scale);
                            Matrix matrix = new Matrix();
                            // The same factor on both axes makes the page content fill the
                            // enlarged bitmap.
                            matrix.setScale(scale.floatValue(), scale.floatValue());
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            page.close();
                            // ARGB_8888 uses 4 bytes per pixel, so the buffer holds exactly the
                            // pixels: 1224 x 4 x 1584 = 7,755,264 bytes in the example above.
                            ByteBuffer buffer = ByteBuffer.allocate(width * 4 * height);
                            bitmap.copyPixelsToBuffer(buffer);
                            // The pixels now live in the buffer, so the bitmap's memory can be
                            // released before the next page.
                            bitmap.recycle();
                            // Posts go through the main looper in order, so every page event
                            // arrives before the completion notice posted after the loop.
                            new Handler(Looper.getMainLooper()).post(new PageRasterEvent(printJob, buffer, width, height));
                        }
                    } catch (IOException e) {
                        // Only an IOException is turned into an error message; other throwables
                        // leave run through sneakyThrow, and then no completion is posted.
                        e.printStackTrace();
                        error = e.getMessage();
                    } finally {
                        // Closes what was opened, also after a failure. The renderer closes its
                        // descriptor; without one, the descriptor is closed here.
                        if (pdfRenderer != null) {
                            pdfRenderer.close();
                        } else if (descriptor != null) {
                            descriptor.close();
                        }
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    }
                    // A null error means all pages were rendered.
                    new Handler(Looper.getMainLooper()).post(new ResultNotifier(printJob, error, 0));
                    return;
                }
                case 1: {
                    ShareIntentHandler shareIntentHandler = (ShareIntentHandler) this.target;
                    String sharedText = (String) this.payload;
                    String title = (String) this.extra;
                    List<Uri> uris = (List<Uri>) this.callback;
                    Context context = shareIntentHandler.context;
                    File incomingDir = new File(context.getCacheDir(), "incoming");
                    long currentTimeMillis = System.currentTimeMillis();
                    // listFiles returns null when the folder does not exist yet, so the cleanup is
                    // skipped on first use.
                    File[] existingFiles = incomingDir.listFiles();
                    if (existingFiles != null) {
                        // Entries older than one hour are removed recursively.
                        ArrayList<File> expiredFiles = new ArrayList<>();
                        for (File existingFile : existingFiles) {
                            // 3600000 ms is one hour, measured from each top-level entry's last
                            // modified time against the time read once above.
                            if (currentTimeMillis - existingFile.lastModified() > 3600000L) {
                                expiredFiles.add(existingFile);
                            }
                        }
                        for (File expiredFile : expiredFiles) {
                            // Every file the walk yields is deleted; one that no longer exists
                            // counts as deleted.
                            FileWalkIterator walkIterator = new FileWalkIterator(new FileWalk(expiredFile));
                            boolean allDeleted = true;
                            while (walkIterator.hasNext()) {
                                File child = walkIterator.next();
                                allDeleted = (child.delete() || !child.exists()) && allDeleted;
                            }
                        }
                    }
                    // The folder is named after the same millisecond time, e.g.
                    // incoming/1700000000000, so each share gets its own folder.
                    File targetDir = new File(incomingDir, String.valueOf(currentTimeMillis));
                    targetDir.mkdirs();
                    List list;
                    // Shared text takes precedence; when it is present, the URI list is not read.
                    if (sharedText != null) {
                        if (title == null || StringHelpers.isBlank(title)) {
                            title = "Shared song";
                        }
                        // The .txt suffix is added before sanitizing, so the saved name always
                        // passes through sanitizeFileName.
                        File textFile = new File(targetDir, ShareIntentHandler.sanitizeFileName(title.concat(".txt")));
                        FileOutputStream fileOutputStream = new FileOutputStream(textFile);
                        try {
                            StreamUtils.writeText(fileOutputStream, sharedText, TextEncoding.DEFAULT);
                        } catch (Throwable e) {
                            StreamUtils.closeFinally(fileOutputStream, e);
                            throw e;
                        }
                        fileOutputStream.close();
                        list = ListUtils.listOf(textFile.getPath());
                    } else {
                        ArrayList<String> paths = new ArrayList<>();
                        // Total budget for all received files; each file is limited further.
                        long remaining = 104857600L;
                        for (Uri uri : uris) {
                            String path;
                            // Once the budget is used up, every further URI is skipped without
                            // being opened.
                            if (remaining > 0L) {
                                long limit = Math.min(52428800L, remaining);
                                try {
                                    String displayName;
                                    try {
                                        // A failed query, a null cursor or an empty result all
                                        // leave displayName null, which falls back to the default
                                        // name below.
                                        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                                        if (cursor == null) {
                                            displayName = null;
                                        } else {
                                            try {
                                                displayName = cursor.moveToFirst() ? cursor.getString(0) : null;
                                            } catch (Throwable e) {
                                                StreamUtils.closeFinally(cursor, e);
                                                throw e;
                                            }
                                            cursor.close();
                                        }
                                    } catch (Exception e) {
                                        displayName = null;
                                    }
                                    if (displayName == null) {
                                        displayName = "Shared.chordpro";
                                    }
                                    String fileName = ShareIntentHandler.sanitizeFileName(displayName);
                                    File receivedFile = new File(targetDir, fileName);
                                    // A name that an earlier item took gets a number in front, so
                                    // that item's file is kept.
                                    for (int copy = 2; receivedFile.exists(); copy++) {
                                        receivedFile = new File(targetDir, copy + " " + fileName);
                                    }
                                    InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                    if (inputStream == null) {
                                        // Thrown so the catch below logs the item and skips it
                                        // like any other failure.
                                        throw new IllegalStateException("no stream");
                                    }
                                    try {
                                        FileOutputStream fileOutputStream = new FileOutputStream(receivedFile);
                                        try {
                                            byte[] buffer = new byte[65536];
                                            long copied = 0L;
                                            while (true) {
                                                int read = inputStream.read(buffer);
                                                if (read < 0) {
                                                    break;
                                                }
                                                copied += read;
                                                // The size is checked before writing, so the copy
                                                // stops as soon as the limit is crossed, and the
                                                // item is left out of the list.
                                                if (copied > limit) {
                                                    throw new IllegalStateException("too large");
                                                }
                                                fileOutputStream.write(buffer, 0, read);
                                            }
                                        } catch (Throwable e) {
                                            StreamUtils.closeFinally(fileOutputStream, e);
                                            throw e;
                                        }
                                        fileOutputStream.close();
                                    } catch (Throwable e) {
                                        StreamUtils.closeFinally(inputStream, e);
                                        throw e;
                                    }
                                    inputStream.close();
                                    path = receivedFile.getPath();
                                } catch (Exception e) {
                                    Log.w("IncomingFiles", "could not receive " + uri, e);
                                    path = null;
                                }
                                if (path != null) {
                                    // The budget shrinks by the saved file's real length, not by
                                    // its limit.
                                    remaining -= new File(path).length();
                                }
                            } else {
                                path = null;
                            }
                            if (path != null) {
                                paths.add(path);
                            }
                        }
                        list = paths;
                    }
                    // The list may be empty when no item was received; it is handed over on the
                    // main handler.
                    shareIntentHandler.mainHandler.post(new MainThreadTask(3, shareIntentHandler, list));
                    return;
                }
                default: {
                    SafBridge safBridge = (SafBridge) this.target;
                    Uri uri = (Uri) this.extra;
                    byte[] bytes = (byte[]) this.payload;
                    CallResult resultCallback = (CallResult) this.callback;
                    try {
                        // The content resolver opens the destination given by the URI; a null
                        // stream is turned into an IOException so it takes the failure path.
                        OutputStream outputStream = safBridge.context.getContentResolver().openOutputStream(uri);
                        if (outputStream == null) {
                            throw new IOException("openOutputStream returned null");
                        }
                        try {
                            outputStream.write(bytes);
                        } catch (Throwable e) {
                            StreamUtils.closeFinally(outputStream, e);
                            throw e;
                        }
                        outputStream.close();
                        // On success the callback receives the written URI on the main thread.
                        safBridge.mainHandler.post(new MainThreadTask(4, resultCallback, uri));
                        return;
                    } catch (Exception e) {
                        Log.e("SafBridge", "saveBytes write failed", e);
                        // Any exception from opening or writing is logged and passed to the
                        // callback on the main thread.
                        safBridge.mainHandler.post(new WriteFailureTask(resultCallback, e, 0));
                        return;
                    }
                }
            }
        } catch (Throwable thrown) {
            // run cannot declare checked exceptions, so they are rethrown unchanged through
            // sneakyThrow instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
