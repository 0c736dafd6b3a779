/*
 * Reads documents through the ContentResolver on a background thread and posts the outcome to the
 * main-thread handler. The (SafBridge, Uri) constructor selects mode 0, which reads one picked
 * document fully into a byte array. The (List, SafBridge) constructor selects mode 1, which hands
 * a list of URI strings to the bridge's pool and gathers one result map per URI. Every reply,
 * success or failure, goes out through bridge.mainHandler.
 */
package app.saf;

import android.net.Uri;
import android.util.Log;

import bridge.ErrorReply;

import channel.CallResult;

import collections.IterableHelpers;
import collections.MapHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import streams.StreamUtils;

import task.MainThreadTask;

import tuples.ValuePair;

public final class ReadBytesTask implements Runnable {
   /**
    * Set by whichever constructor was used: 0 reads the bytes of one Uri, anything else reads the
    * text of each entry in a list.
    */
   public final int mode;
   /**
    * Holds a Uri in mode 0 and a List of URI strings in mode 1.
    */
   public final Object target;
   public final SafBridge bridge;
   public final ErrorReply callback;

   public ReadBytesTask(List uris, SafBridge bridge, CallResult callback) {
      this.mode = 1;
      this.target = uris;
      this.bridge = bridge;
      this.callback = callback;
   }

   public ReadBytesTask(SafBridge bridge, Uri uri, CallResult callback) {
      this.mode = 0;
      this.bridge = bridge;
      this.target = uri;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            // Read the picked document as raw bytes.
            Uri uri = (Uri) this.target;
            try {
               InputStream stream = bridge.context.getContentResolver().openInputStream(uri);
               if (stream == null) {
                  throw new IOException("openInputStream returned null");
               }

               byte[] bytes;
               try {
                  // The buffer starts at the larger of 8 KiB and available(). available() is only
                  // an estimate, so the buffer can still grow during the copy.
                  ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
                  StreamUtils.copy(stream, buffer);
                  bytes = buffer.toByteArray();
               } catch (Throwable e) {
                  // On failure the stream is closed with the original error kept, then that error
                  // is rethrown to the outer catch.
                  StreamUtils.closeFinally(stream, e);
                  throw e;
               }

               // If close throws after a full read, the outer catch still runs, so the caller gets
               // read_failed and no bytes.
               stream.close();
               bridge.mainHandler.post(new MainThreadTask(5, callback, bytes));
               return;
            } catch (Exception e) {
               Log.e("SafBridge", "openBytes read failed", e);
               // Mode 1 of WriteFailureTask sends the code read_failed.
               bridge.mainHandler.post(new WriteFailureTask(callback, e, 1));
               return;
            }
         }
         default: {
            // Read several documents in parallel, each with its own timeout.
            Iterable uris = (List) this.target;
            long timeoutSeconds = bridge.timeoutSeconds;
            CallResult callback = (CallResult) this.callback;
            // All futures are submitted before any is awaited, so up to four reads can run at once
            // in the bridge's pool.
            ArrayList pending = new ArrayList<>(IterableHelpers.sizeOrDefault(uris));
            for (String uri : (Iterable<String>) uris) {
               Future future = bridge.poolExecutor.submit(() -> bridge.readString(uri));
               pending.add(new ValuePair(uri, future));
            }

            ArrayList results = new ArrayList<>(IterableHelpers.sizeOrDefault(pending));
            int size = pending.size();
            int index = 0;
            while (index < size) {
               ValuePair entry = (ValuePair) pending.get(index);
               index++;
               String uri = (String) entry.first;
               Future future = (Future) entry.second;
               Object outcome;
               try {
                  ValuePair uriEntry = new ValuePair("uri", uri);
                  // The timeout counts from when get is called, not from submission, so waits can
                  // add up. With the 5 second setting, three reads that all hang take about 15
                  // seconds in total.
                  Object text = future.get(timeoutSeconds, TimeUnit.SECONDS);
                  outcome = MapHelpers.mapOf(uriEntry, new ValuePair("text", text));
               } catch (TimeoutException e) {
                  // Asks for the worker running this read to be interrupted, and records a timeout
                  // error for this URI in place of text.
                  future.cancel(true);
                  String message = "timeout after " + timeoutSeconds + "s";
                  outcome = MapHelpers.mapOf(new ValuePair("uri", uri), new ValuePair("error", message));
               } catch (Exception e) {
                  // Future.get wraps a failed read in an ExecutionException, so its cause carries
                  // the real error.
                  Throwable failure = e;
                  Throwable cause = failure.getCause();
                  if (cause != null) {
                     failure = cause;
                  }

                  ValuePair uriEntry = new ValuePair("uri", uri);
                  String message = failure.getMessage();
                  if (message == null) {
                     // A failure without a message is named by its class, for example
                     // FileNotFoundException.
                     message = failure.getClass().getSimpleName();
                  }

                  outcome = MapHelpers.mapOf(uriEntry, new ValuePair("error", message));
               }

               results.add(outcome);
            }

            // Results keep the order of the input list, with one map per URI holding either text
            // or error.
            bridge.mainHandler.post(new ResultDelivery(callback, results, 0));
            return;
         }
      }
   }
}
