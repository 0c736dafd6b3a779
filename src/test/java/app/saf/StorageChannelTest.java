/*
 * Exercises SafBridge on the storage channel through a running HostActivity. Before each test a
 * FolderProvider is installed and a temp songs folder gets a.cho and live/b.cho; b.cho ends in a
 * byte that is not valid UTF-8. document and tree build Uris whose ids are those file paths. Calls
 * go through Reply.call and await waits for the answer. Picker methods start an activity for
 * result, which pick checks for action and request code and then answers through the shadow, so
 * the result reaches onActivityResult and SafBridge. Tests cover each method's reply, busy and
 * cancel handling for pickers, missing arguments and failure codes.
 */
package app.saf;

import static host.Reply.args;
import static host.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import host.HostActivity;
import host.Reply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standins.FolderProvider;

@RunWith(RobolectricTestRunner.class)
public class StorageChannelTest {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();
   private HostActivity activity;
   private File songs;

   @Before
   public void start() throws Exception {
      Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
      this.activity = Robolectric.buildActivity(HostActivity.class).setup().get();
      this.songs = this.temp.newFolder("songs");
      new File(this.songs, "live").mkdir();
      // "{title: A}\n" is 11 bytes, the size listTree reports for it.
      Files.write(new File(this.songs, "a.cho").toPath(), "{title: A}\n".getBytes(StandardCharsets.UTF_8));
      // 0xFF can never start a UTF-8 sequence, so reading decodes it as U+FFFD.
      Files.write(new File(this.songs, "live/b.cho").toPath(), new byte[]{'B', '\n', (byte) 0xFF});
   }

   private static String document(File file) {
      return DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, file.getPath()).toString();
   }

   private static String tree(File folder) {
      return DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, folder.getPath()).toString();
   }

   /**
    * Checks the picker the last call started, then answers it as the user would.
    */
   private void pick(String action, int requestCode, int resultCode, String uri) {
      // getNextStartedActivityForResult takes the started intent off the queue, so each pick
      // answers a different picker.
      ShadowActivity.IntentForResult started = shadowOf(this.activity).getNextStartedActivityForResult();
      assertEquals(action, started.intent.getAction());
      assertEquals(requestCode, started.requestCode);
      // A null uri sends the result with no data Intent.
      shadowOf(this.activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(Uri.parse(uri)));
   }

   @Test
   public void pickTreeRepliesTheChosenTree() {
      Reply reply = call("storage", "pickTree", null);
      // The tree picker uses request code 4831, and the reply is the chosen tree Uri as a string.
      this.pick(Intent.ACTION_OPEN_DOCUMENT_TREE, 4831, Activity.RESULT_OK, tree(this.songs));
      assertEquals(tree(this.songs), reply.await().value);
   }

   @Test
   public void listTreeListsEveryFileBelowTheTree() {
      // Files come in the order a.cho then live/b.cho, each with name, a path relative to the
      // tree, and byte size.
      List<Map<String, Object>> files = (List) call("storage", "listTree", args("treeUri", tree(this.songs))).await().value;
      assertEquals(2, files.size());
      assertEquals(Arrays.asList("a.cho", "a.cho", 11L), Arrays.asList(files.get(0).get("name"), files.get(0).get("relPath"), files.get(0).get("size")));
      // size is the byte count: 'B', newline and 0xFF make 3.
      assertEquals(Arrays.asList("b.cho", "live/b.cho", 3L), Arrays.asList(files.get(1).get("name"), files.get(1).get("relPath"), files.get(1).get("size")));
      String text = (String) call("storage", "readString", args("uri", files.get(1).get("uri"))).await().value;
      // The uri that listTree returned is readable, and the invalid byte becomes U+FFFD.
      assertEquals("B\n\uFFFD", text);
   }

   @Test
   public void readStringDecodesUtf8() {
      Reply reply = call("storage", "readString", args("uri", document(new File(this.songs, "a.cho"))));
      assertEquals("{title: A}\n", reply.await().value);
   }

   @Test
   public void readManyAnswersEachUriInOrder() {
      String missing = document(new File(this.songs, "missing.cho"));
      List<String> uris = Arrays.asList(document(new File(this.songs, "a.cho")), document(new File(this.songs, "live/b.cho")), missing);
      // One result per uri, in request order.
      List<Map<String, Object>> results = (List) call("storage", "readMany", args("uris", uris)).await().value;
      assertEquals(3, results.size());
      assertEquals(uris.get(0), results.get(0).get("uri"));
      assertEquals("{title: A}\n", results.get(0).get("text"));
      assertEquals("B\n\uFFFD", results.get(1).get("text"));
      assertEquals(missing, results.get(2).get("uri"));
      // A missing file yields an entry carrying an error instead of failing the whole call; the
      // other reads still succeed.
      assertTrue(results.get(2).containsKey("error"));
   }

   @Test
   public void saveBytesWritesToThePickedDocument() throws Exception {
      Reply reply = call("storage", "saveBytes", args("name", "Set.pdf", "bytes", new byte[]{1, 2, 3}));
      // peek leaves the intent queued for pick; EXTRA_TITLE carries the suggested name.
      assertEquals("Set.pdf", shadowOf(this.activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
      File saved = new File(this.songs, "Set.pdf");
      // The create picker uses request code 4832.
      this.pick(Intent.ACTION_CREATE_DOCUMENT, 4832, Activity.RESULT_OK, document(saved));
      // The reply is the chosen document Uri, and the bytes are written to that document.
      assertEquals(document(saved), reply.await().value);
      assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(saved.toPath()));
   }

   @Test
   public void openBytesRepliesThePickedDocumentsBytes() {
      Reply reply = call("storage", "openBytes", null);
      // The open picker uses request code 4833, and the reply is the raw bytes with 0xFF kept.
      this.pick(Intent.ACTION_OPEN_DOCUMENT, 4833, Activity.RESULT_OK, document(new File(this.songs, "live/b.cho")));
      assertArrayEquals(new byte[]{'B', '\n', (byte) 0xFF}, (byte[]) reply.await().value);
   }

   @Test
   public void unknownMethodIsNotImplemented() {
      // A method the bridge does not know, deleteTree here, is answered notImplemented.
      assertTrue(call("storage", "deleteTree", null).notImplemented);
   }

   @Test
   public void pickersAnswerBusyWhileOneWaitsAndNullWhenCancelled() {
      Reply tree = call("storage", "pickTree", null);
      // A second call to the same picker while one waits is refused with busy, and the first call
      // keeps waiting.
      assertEquals("busy", call("storage", "pickTree", null).errorCode);
      // Cancelling answers the waiting call with null instead of an error.
      this.pick(Intent.ACTION_OPEN_DOCUMENT_TREE, 4831, Activity.RESULT_CANCELED, null);
      assertTrue(tree.await().value == null);

      Reply save = call("storage", "saveBytes", args("name", "x", "bytes", new byte[0]));
      assertEquals("busy", call("storage", "saveBytes", args("name", "y", "bytes", new byte[0])).errorCode);
      this.pick(Intent.ACTION_CREATE_DOCUMENT, 4832, Activity.RESULT_CANCELED, null);
      assertNull(save.await().value);

      Reply open = call("storage", "openBytes", null);
      assertEquals("busy", call("storage", "openBytes", null).errorCode);
      // RESULT_OK without a Uri also answers null, with no error code.
      this.pick(Intent.ACTION_OPEN_DOCUMENT, 4833, Activity.RESULT_OK, null);
      assertNull(open.await().value);
      assertNull(open.errorCode);
   }

   @Test
   public void missingArgumentsAnswerMissingArg() {
      // These are read without await, so missing arguments are answered straight away; saveBytes
      // needs both name and bytes.
      assertEquals("missing_arg", call("storage", "listTree", args()).errorCode);
      assertEquals("missing_arg", call("storage", "readString", args()).errorCode);
      assertEquals("missing_arg", call("storage", "readMany", args()).errorCode);
      assertEquals("missing_arg", call("storage", "saveBytes", args("name", "x")).errorCode);
      assertEquals("missing_arg", call("storage", "saveBytes", args("bytes", new byte[0])).errorCode);
   }

   @Test
   public void failuresAnswerTheirCodes() {
      String missing = document(new File(this.songs, "missing.cho"));
      // Listing or reading a missing file fails with list_failed or read_failed; these codes come
      // back only after await.
      assertEquals("list_failed", call("storage", "listTree", args("treeUri", missing)).await().errorCode);
      assertEquals("read_failed", call("storage", "readString", args("uri", missing)).await().errorCode);

      Reply open = call("storage", "openBytes", null);
      this.pick(Intent.ACTION_OPEN_DOCUMENT, 4833, Activity.RESULT_OK, missing);
      // A picked Uri that cannot be read gives read_failed.
      assertEquals("read_failed", open.await().errorCode);

      Reply save = call("storage", "saveBytes", args("name", "x", "bytes", new byte[0]));
      // A target whose parent folders do not exist gives write_failed.
      this.pick(Intent.ACTION_CREATE_DOCUMENT, 4832, Activity.RESULT_OK, document(new File(this.songs, "no/such/x")));
      assertEquals("write_failed", save.await().errorCode);
   }
}
