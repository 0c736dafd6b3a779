/*
 * Answers method-channel calls for the Storage Access Framework: launching tree, open and save
 * pickers, listing a picked tree, and reading documents as text or bytes. Each picker call parks
 * its reply in its own slot and launches the system picker through the host activity. The call
 * finishes in onActivityResult, which clears the slot and either replies at once or hands the work
 * to the single-thread executor. Reads and listings run as tasks on that executor, and readMany
 * also spreads its reads over a four-thread pool. Replies built off the main thread are posted
 * back through mainHandler.
 */
package app.saf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;

import app.print.BackgroundTask;

import bridge.CallHandler;

import channel.CallResult;

import checks.Equality;

import collections.MapHelpers;

import host.HostActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import streams.StreamUtils;

import support.ChannelCall;

import tuples.ValuePair;

public final class SafBridge implements CallHandler {
   /**
    * Reply waiting on the tree picker. While it is non-null, a pick is in flight and any new
    * pickTree call gets busy.
    */
   public CallResult treePickCallback;
   /**
    * Reply from saveBytes paired with the bytes to write, held while the save picker is open.
    */
   public ValuePair pendingSave;
   public CallResult openPickCallback;
   public final Context context;
   public final HostActivity activity;
   /**
    * One worker thread, so listings, reads and saves run one after another in the order they were
    * queued.
    */
   public final ExecutorService executor;
   public final ExecutorService poolExecutor;
   public final Handler mainHandler;
   /**
    * How long readMany waits on each URI.
    */
   public final long timeoutSeconds;

   public SafBridge(Context context, HostActivity activity) {
      this.context = context;
      this.activity = activity;
      this.executor = Executors.newSingleThreadExecutor();
      this.poolExecutor = Executors.newFixedThreadPool(4);
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.timeoutSeconds = 5L;
   }

   /**
    * Reads a whole document and decodes it as UTF-8. Used by readString calls and by each readMany
    * worker. A null stream from the resolver is turned into an IOException.
    */
   public final String readString(String uri) throws IOException {
      InputStream stream = this.context.getContentResolver().openInputStream(Uri.parse(uri));
      if (stream == null) {
         throw new IOException("openInputStream returned null");
      }

      String text;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, stream.available()));
         StreamUtils.copy(stream, buffer);
         text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
      } catch (Throwable e) {
         StreamUtils.closeFinally(stream, e);
         throw e;
      }

      stream.close();
      return text;
   }

   /**
    * Appends one map per file below documentId to files, depth first, each with name, relPath, uri
    * and size. A null cursor adds nothing and raises no error.
    */
   public final void collectTree(Uri treeUri, String documentId, String relativePath, ArrayList files) throws IOException {
      Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
      // The order of these columns fixes the indexes 0 to 3 read below.
      String[] projection = new String[]{"document_id", "_display_name", "mime_type", "_size"};
      Cursor cursor = this.context.getContentResolver().query(childrenUri, projection, null, null, null);
      if (cursor != null) {
         try {
            // Directories are descended into after this level has been read.
            ArrayList directories = new ArrayList<>();
            while (cursor.moveToNext()) {
               String childId = cursor.getString(0);
               // Rows without an id or a display name are skipped.
               if (childId == null) {
                  continue;
               }

               String displayName = cursor.getString(1);
               if (displayName == null) {
                  continue;
               }

               String mimeType = cursor.getString(2);
               long size = cursor.getLong(3);
               String childPath;
               // Paths are joined with a slash: song.txt at the root stays song.txt, and under
               // Band/Live it becomes Band/Live/song.txt.
               if (relativePath.length() == 0) {
                  childPath = displayName;
               } else {
                  childPath = relativePath + "/" + displayName;
               }

               // Directory rows are only queued and add no entry of their own, so an empty
               // directory leaves no trace in the result.
               if (Equality.areEqual(mimeType, "vnd.android.document/directory")) {
                  directories.add(new ValuePair(childId, childPath));
                  continue;
               }

               Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId);
               files.add(MapHelpers.mapOf(new ValuePair("name", displayName), new ValuePair("relPath", childPath), new ValuePair("uri", documentUri.toString()), new ValuePair("size", size)));
            }

            int count = directories.size();
            int index = 0;
            // Recursion runs while this level's cursor is still open, so one cursor per depth
            // level is held at a time.
            while (index < count) {
               ValuePair directory = (ValuePair) directories.get(index);
               index++;
               this.collectTree(treeUri, (String) directory.first, (String) directory.second, files);
            }
         } catch (Throwable e) {
            StreamUtils.closeFinally(cursor, e);
            throw e;
         }

         cursor.close();
      }
   }

   /**
    * Answers the picker started under requestCode and clears its pending reply. A cancelled pick,
    * or one without a uri, replies null.
    */
   public final void onActivityResult(int requestCode, int resultCode, Intent data) {
      Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
      switch (requestCode) {
         case 4831: {
            // The slot is cleared before replying, so a new pickTree can start straight after.
            CallResult callback = this.treePickCallback;
            this.treePickCallback = null;
            callback.success(uri == null ? null : uri.toString());
            return;
         }
         case 4832: {
            // pendingSave.first is the saveBytes reply and pendingSave.second holds its bytes.
            ValuePair save = this.pendingSave;
            this.pendingSave = null;
            if (uri == null) {
               ((CallResult) save.first).success(null);
               return;
            }

            // The write runs on the executor; BackgroundTask gets the chosen uri, the bytes and
            // the reply.
            this.executor.execute(new BackgroundTask(this, uri, (byte[]) save.second, (CallResult) save.first));
            return;
         }
         case 4833: {
            CallResult callback = this.openPickCallback;
            this.openPickCallback = null;
            if (uri == null) {
               callback.success(null);
               return;
            }

            // Reading the picked document runs as mode 0 of ReadBytesTask.
            this.executor.execute(new ReadBytesTask(this, uri, callback));
            return;
         }
         default:
            // Any other request code is ignored and leaves all slots untouched.
            return;
      }
   }

   @Override
   public final void onMethodCall(ChannelCall call, CallResult result) {
      String method = call.method;
      // Switches on the string hash and then confirms with equals, since different names can share
      // a hash. A mismatch breaks out to notImplemented.
      switch (method.hashCode()) {
         case -867755755: {
            if (!method.equals("readMany")) {
               break;
            }

            List uris = (List) call.argument("uris");
            if (uris == null) {
               result.error("missing_arg", "uris is required", null);
               return;
            }

            // ReadBytesTask reads each entry of the list as a string.
            this.executor.execute(new ReadBytesTask(uris, this, result));
            return;
         }
         case -739414177:
            if (!method.equals("pickTree")) {
               break;
            }

            if (this.treePickCallback != null) {
               result.error("busy", "tree picker already in flight", null);
               return;
            }

            // The slot is taken before the launch and freed again if the launch throws, so a
            // failed launch does not leave later calls stuck on busy.
            this.treePickCallback = result;
            try {
               this.activity.startForResult(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 4831);
               return;
            } catch (Exception e) {
               this.treePickCallback = null;
               Log.e("SafBridge", "launchTreePicker failed", e);
               result.error("launch_failed", e.getMessage(), null);
               return;
            }
         case -500196025: {
            if (!method.equals("readString")) {
               break;
            }

            String uri = (String) call.argument("uri");
            if (uri == null) {
               result.error("missing_arg", "uri is required", null);
               return;
            }

            // Runs on the executor, queued behind any listing, read or save already waiting there.
            this.executor.execute(new ReadOrListTask(this, uri, result));
            return;
         }
         case 157512942: {
            if (!method.equals("saveBytes")) {
               break;
            }

            String name = (String) call.argument("name");
            byte[] bytes = (byte[]) call.argument("bytes");
            // Both arguments are required. If either is missing, the call falls through to
            // missing_arg below without touching pendingSave.
            if (name != null && bytes != null) {
               if (this.pendingSave != null) {
                  result.error("busy", "save picker already in flight", null);
                  return;
               }

               this.pendingSave = new ValuePair(result, bytes);
               Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
               intent.addCategory("android.intent.category.OPENABLE");
               intent.setType("application/octet-stream");
               // The name is only the title the save picker suggests; the user may choose another.
               intent.putExtra("android.intent.extra.TITLE", name);

               try {
                  this.activity.startForResult(intent, 4832);
                  return;
               } catch (Exception e) {
                  this.pendingSave = null;
                  result.error("launch_failed", e.getMessage(), null);
                  return;
               }
            }

            result.error("missing_arg", "name and bytes are required", null);
            return;
         }
         case 1345657180: {
            if (!method.equals("listTree")) {
               break;
            }

            String treeUri = (String) call.argument("treeUri");
            if (treeUri == null) {
               result.error("missing_arg", "treeUri is required", null);
               return;
            }

            // The uri first selects list mode.
            this.executor.execute(new ReadOrListTask(treeUri, this, result));
            return;
         }
         case 1519716417: {
            if (!method.equals("openBytes")) {
               break;
            }

            if (this.openPickCallback != null) {
               result.error("busy", "open picker already in flight", null);
               return;
            }

            this.openPickCallback = result;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            // Any MIME type may be picked, and the whole document is later read as bytes.
            intent.setType("*/*");

            try {
               this.activity.startForResult(intent, 4833);
               return;
            } catch (Exception e) {
               this.openPickCallback = null;
               result.error("launch_failed", e.getMessage(), null);
               return;
            }
         }
         default:
            break;
      }

      // Unknown method names, and hash matches whose name differs, end here.
      result.notImplemented();
   }
}
