/*
 * Drives HostActivity under Robolectric as its UI would. It serves a temporary song folder through
 * FolderProvider and lists and reads it over the storage channel. It then delivers a SEND intent
 * and collects it over the share channel, and finally starts a raster job over the printing
 * channel while answering the program's callbacks. show sends each call through Reply and prints
 * both the request and the reply.
 */
package example;

import static host.Reply.args;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.print.PrintingChannelTest;

import host.HostActivity;
import host.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import plugin.CallChannel;

import standins.FolderProvider;

/**
 * Starts the program, HostActivity, under Robolectric and plays the UI's part over the storage,
 * share and printing channels, printing each call and its reply.
 */
@RunWith(RobolectricTestRunner.class)
public class UiSideExample {
   /**
    * Turns a value into one line, recursing into maps and lists. Byte arrays show only their
    * length, so a map holding a 12-byte array under data prints as {data=<12 bytes>}.
    */
   private static String describe(Object value) {
      if (value instanceof byte[]) {
         return "<" + ((byte[]) value).length + " bytes>";
      }
      if (value instanceof Map) {
         List<String> entries = new ArrayList<>();
         ((Map<?, ?>) value).forEach((key, item) -> entries.add(key + "=" + describe(item)));
         return "{" + String.join(", ", entries) + "}";
      }
      if (value instanceof List) {
         List<String> items = new ArrayList<>();
         ((List<?>) value).forEach(item -> items.add(describe(item)));
         return "[" + String.join(", ", items) + "]";
      }
      return String.valueOf(value);
   }

   private static Object show(String channel, String method, Object arguments) {
      System.out.println("UI -> " + channel + "." + method + " " + describe(arguments));
      // Runs the main looper until a reply arrives, so handlers that answer from posted work still
      // finish before the next step.
      Reply reply = Reply.call(channel, method, arguments).await();
      // A notImplemented reply carries no code or message, so it prints as error null: null. The
      // value is returned either way and stays null on failure.
      System.out.println("UI <- " + (reply.done && reply.errorCode == null && !reply.notImplemented ? describe(reply.value) : "error " + reply.errorCode + ": " + reply.errorMessage));
      return reply.value;
   }

   @Test
   public void run() throws Exception {
      // The device's storage: a small song folder served by the storage stand-in.
      Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
      File songs = Files.createTempDirectory("songs").toFile();
      new File(songs, "live").mkdir();
      Files.write(new File(songs, "Amazing Grace.cho").toPath(), "{title: Amazing Grace}\n[G]Amazing [C]grace\n".getBytes(StandardCharsets.UTF_8));
      Files.write(new File(songs, "live/Encore.cho").toPath(), "{title: Encore}\n".getBytes(StandardCharsets.UTF_8));

      ActivityController<HostActivity> program = Robolectric.buildActivity(HostActivity.class).setup();
      System.out.println("started " + program.get().getPackageName() + "/" + program.get().getLocalClassName());

      // The document id is the folder's path, which is what FolderProvider expects, so listTree
      // walks the temp folder.
      String tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, songs.getPath()).toString();
      List<Map<String, Object>> files = (List) show("storage", "listTree", args("treeUri", tree));
      // Reads back whichever entry listTree returned first, using the uri it reported.
      show("storage", "readString", args("uri", files.get(0).get("uri")));

      // Another app shares a song while the program runs.
      Uri shared = DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, new File(songs, "live/Encore.cho").getPath());
      System.out.println("share intent SEND " + shared);
      // After newIntent, drain waits for shareIntentHandler.executor and then the main looper, so
      // takePending asks only once that work has run.
      program.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
      Reply.drain(program.get().shareIntentHandler.executor);
      show("share", "takePending", null);

      List<String> ended = new ArrayList<>();
      // Must be registered before rasterPdf: with no UI handler, CallChannel answers the program's
      // printing callbacks with notImplemented. Here each callback is printed, recorded and
      // answered with success.
      CallChannel.named("printing").onInvoke((call, result) -> {
         System.out.println("UI <- printing." + call.method + " " + describe(call.arguments));
         ended.add(call.method);
         result.success(null);
      });
      show("printing", "rasterPdf", args("doc", PrintingChannelTest.pdf(1), "pages", null, "scale", 1.0, "job", 1));
      // show waited only for rasterPdf's own reply, so the main looper keeps running until the
      // onRasterFinished callback has been recorded.
      Reply.idleUntil(() -> ended.contains("onRasterFinished"));
   }
}
