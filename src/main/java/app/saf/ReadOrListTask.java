/*
 * Runs listTree and readString work for SafBridge on its background executor and posts the answer
 * through the bridge's main handler. The argument order of the constructor picks the mode. Listing
 * starts at the tree's root document with an empty relative path and replies with a flat list of
 * files. Reading replies with the document's text. Failures become list_failed or read_failed
 * replies.
 */
package app.saf;

import android.net.Uri;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.util.Log;

import channel.CallResult;

import java.util.ArrayList;

import task.MainThreadTask;

public final class ReadOrListTask implements Runnable {
   public final int mode;
   public final String uri;
   public final SafBridge bridge;
   public final CallResult callback;

   /**
    * The uri first selects list mode; uri is a tree URI.
    */
   public ReadOrListTask(String uri, SafBridge bridge, CallResult callback) {
      this.mode = 0;
      this.uri = uri;
      this.bridge = bridge;
      this.callback = callback;
   }

   /**
    * Bridge first selects read mode; uri is a document URI.
    */
   public ReadOrListTask(SafBridge bridge, String uri, CallResult callback) {
      this.mode = 1;
      this.bridge = bridge;
      this.uri = uri;
      this.callback = callback;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0: {
            // List every file below the picked tree.
            Handler mainHandler = this.bridge.mainHandler;
            try {
               Uri treeUri = Uri.parse(this.uri);
               // The tree URI names its root document, and collectTree walks down from there.
               String rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri);
               ArrayList files = new ArrayList<>();
               this.bridge.collectTree(treeUri, rootDocumentId, "", files);
               Log.d("SafBridge", "listTree returning " + files.size() + " files");
               mainHandler.post(new ResultDelivery(this.callback, files, 1));
            } catch (Exception e) {
               Log.e("SafBridge", "listTree failed", e);
               mainHandler.post(new ListFailureTask(this.callback, e, 0));
            }
            return;
         }
         default: {
            // Read one document as text.
            Handler mainHandler = this.bridge.mainHandler;
            try {
               String text = this.bridge.readString(this.uri);
               mainHandler.post(new MainThreadTask(6, this.callback, text));
            } catch (Exception e) {
               // Mode 1 of ListFailureTask reports read_failed. Unlike a failed listing, a failed
               // read is not logged.
               mainHandler.post(new ListFailureTask(this.callback, e, 1));
            }
            return;
         }
      }
   }
}
