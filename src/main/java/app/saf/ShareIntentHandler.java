/*
 * Collects documents and text shared into the app through SEND, SEND_MULTIPLE and VIEW intents,
 * and keeps a list of pending files for the channel. handleIntent gathers candidate URIs from the
 * intent, keeps content URIs from other apps and caps them at 500. When there are no files, it
 * falls back to shared text that spans several lines. The batch then goes to a BackgroundTask on a
 * single-thread executor. The channel's takePending call returns what pendingFiles holds and then
 * empties it.
 */
package app.saf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.print.BackgroundTask;

import bridge.CallHandler;

import channel.CallResult;

import checks.Equality;

import collection.ListUtils;

import collections.EmptyItems;
import collections.ListHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import plugin.CallChannel;

import support.ChannelCall;
import support.StreamExtras;

import text.StringHelpers;

public final class ShareIntentHandler implements CallHandler {
   /**
    * Set on the first takePending call and never reset here.
    */
   public boolean takePendingRequested;
   public final Context context;
   public final CallChannel channel;
   public final ExecutorService executor;
   public final Handler mainHandler;
   /**
    * Emptied by each takePending call.
    */
   public final ArrayList pendingFiles;

   public ShareIntentHandler(Context context, CallChannel channel) {
      this.context = context;
      this.channel = channel;
      this.executor = Executors.newSingleThreadExecutor();
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.pendingFiles = new ArrayList<>();
      // The handler passes itself to the channel from inside its constructor.
      channel.register(this);
   }

   /**
    * Turns a shared name into a file name. It keeps only the part after the last slash, replaces
    * backslash, colon, asterisk, question mark, quote, angle brackets and bar with spaces, trims
    * the result and caps it at 120 characters. Example: docs/a:b?.txt becomes "a b .txt". A name
    * that trims to nothing becomes Shared.chordpro.
    */
   public static String sanitizeFileName(String name) {
      int lastSlash = name.lastIndexOf('/', name.length() - 1);
      if (lastSlash != -1) {
         name = name.substring(lastSlash + 1, name.length());
      }

      Pattern pattern = Pattern.compile("[\\\\:*?\"<>|]");
      String replaced = pattern.matcher(name).replaceAll(" ");
      String trimmed = StringHelpers.trim(replaced).toString();
      if (trimmed.length() == 0) {
         trimmed = "Shared.chordpro";
      }

      return trimmed.substring(0, Math.min(120, trimmed.length()));
   }

   public final void handleIntent(Intent intent) {
      // Intents relaunched from the recents screen were already handled.
      if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
         String action = intent.getAction();
         if (action != null) {
            // Starts as the empty list; each action branch that finds no URI falls back to it.
            List files = EmptyItems.LIST;
            Iterable candidates;
            switch (action.hashCode()) {
               case -1173264947:
                  if (!action.equals("android.intent.action.SEND")) {
                     return;
                  }

                  Uri stream;
                  // Android 13 (API 33) and newer read the stream through StreamExtras; older
                  // releases use the untyped getParcelableExtra.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                     stream = StreamExtras.getStream(intent);
                  } else {
                     stream = intent.getParcelableExtra("android.intent.extra.STREAM");
                  }

                  if (stream != null) {
                     candidates = ListUtils.listOf(stream);
                  } else {
                     candidates = files;
                  }
                  break;
               case -1173171990:
                  if (!action.equals("android.intent.action.VIEW")) {
                     return;
                  }

                  Uri data = intent.getData();
                  if (data != null) {
                     candidates = ListUtils.listOf(data);
                     break;
                  }

                  candidates = files;
                  break;
               // A hash match with a different action string falls through to default and returns.
               case -58484670:
                  if (action.equals("android.intent.action.SEND_MULTIPLE")) {
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        candidates = StreamExtras.getStreams(intent);
                     } else {
                        candidates = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                     }

                     if (candidates == null) {
                        candidates = files;
                     }
                     break;
                  }
               default:
                  return;
            }

            // Keep only content URIs that do not come from this app's own providers.
            ArrayList accepted = new ArrayList<>();
            for (Object candidate : candidates) {
               Uri uri = (Uri) candidate;
               if (Equality.areEqual(uri.getScheme(), "content")) {
                  String authority = uri.getAuthority();
                  if (authority != null) {
                     // This also drops any authority that merely begins with the package name,
                     // such as the package name plus a suffix.
                     if (!authority.startsWith(this.context.getPackageName())) {
                        accepted.add(candidate);
                     }
                  }
               }
            }

            // At most 500 files are taken from one share.
            if (500 < accepted.size()) {
               // For example, 620 accepted URIs leave the first 500 in their original order.
               ArrayList limited = new ArrayList<>(500);
               int size = accepted.size();
               int taken = 0;
               int index = 0;
               while (index < size) {
                  Object item = accepted.get(index);
                  index++;
                  limited.add(item);
                  if (++taken == 500) {
                     break;
                  }
               }

               int limitedSize = limited.size();
               // These branches only shape the list. With more than 500 accepted, limited always
               // ends up holding 500 items.
               if (limitedSize != 0) {
                  if (limitedSize != 1) {
                     files = limited;
                  } else {
                     files = ListUtils.listOf(limited.get(0));
                  }
               }
            } else {
               files = ListHelpers.toList(accepted);
            }

            // Shared text is only used when there are no files and it spans several lines.
            String sharedText;
            if (files.isEmpty()) {
               sharedText = intent.getStringExtra("android.intent.extra.TEXT");
               if (sharedText != null) {
                  // Example: Hello is dropped and Verse\nChorus is kept. A newline only at either
                  // end does not count, because the text is trimmed first.
                  if (StringHelpers.trim(sharedText).toString().indexOf('\n', 0) < 0) {
                     sharedText = null;
                  }
               }
            } else {
               sharedText = null;
            }

            String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
            // Nothing is queued when there are neither files nor non-blank text. The subject is
            // passed along but cannot start anything on its own.
            if (!files.isEmpty() || sharedText != null && !StringHelpers.isBlank(sharedText)) {
               // BackgroundTask gets the text, subject and file list and runs on the executor
               // thread, off the caller's thread.
               this.executor.execute(new BackgroundTask(this, sharedText, subject, files, 1));
            }
         }
      }
   }

   @Override
   public final void onMethodCall(ChannelCall call, CallResult result) {
      // Any other method gets notImplemented.
      if (call.method.equals("takePending")) {
         this.takePendingRequested = true;
         ArrayList pending = this.pendingFiles;
         result.success(ListHelpers.toList(pending));
         pending.clear();
         return;
      }

      result.notImplemented();
   }
}
