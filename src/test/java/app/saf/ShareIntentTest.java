/*
 * Checks how HostActivity takes in shared and viewed files. Each test launches the activity with
 * an intent and waits for ShareIntentHandler's executor to store the shares. It then asks the
 * share channel's takePending for the stored paths. FolderProvider is installed under its
 * authority so that document Uris built from temp-file paths open those files. The cases cover
 * single and multiple streams, multi-line text shares, a view intent while running, Uris that are
 * refused and removal of old incoming folders.
 */
package app.saf;

import static host.Reply.call;
import static host.Reply.drain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import host.HostActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.FolderProvider;

@RunWith(RobolectricTestRunner.class)
public class ShareIntentTest {
   @Rule
   public TemporaryFolder temp = new TemporaryFolder();
   private ActivityController<HostActivity> controller;

   @Before
   public void installProvider() {
      // The provider is registered before any activity starts, so content Uris under its authority
      // resolve.
      Robolectric.setupContentProvider(FolderProvider.class, FolderProvider.AUTHORITY);
   }

   private Uri song(String name, String text) throws Exception {
      File file = new File(this.temp.getRoot(), name);
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
      // The file's path serves as the document id.
      return DocumentsContract.buildDocumentUri(FolderProvider.AUTHORITY, file.getPath());
   }

   /**
    * Starts HostActivity with intent, waits for its share to be stored and takes the paths.
    */
   private List<String> share(Intent intent) throws Exception {
      // setup runs onCreate, which hands the launch intent to ShareIntentHandler.
      this.controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
      return this.takePending();
   }

   private List<String> takePending() throws Exception {
      // Shares are stored on the handler's executor; draining it first means takePending sees
      // every stored path.
      drain(this.controller.get().shareIntentHandler.executor);
      return (List<String>) call("share", "takePending", null).value;
   }

   private static String read(String path) throws Exception {
      return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
   }

   private static Intent send(String subject, String text) {
      return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
   }

   @Test
   public void sendStoresTheStreamUnderItsSanitizedName() throws Exception {
      // ':' and '?' each become a space, so "a:b?.cho" is stored as "a b .cho", and the content is
      // copied unchanged.
      List<String> paths = this.share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, this.song("a:b?.cho", "{title: A}")));
      assertEquals(1, paths.size());
      assertEquals("a b .cho", new File(paths.get(0)).getName());
      assertEquals("{title: A}", read(paths.get(0)));
   }

   @Test
   public void sendMultipleStoresEachStreamAndTakePendingEmpties() throws Exception {
      ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(this.song("a.cho", "A"), this.song("b.cho", "B")));
      // Paths come back in the same order as the Uris.
      List<String> paths = this.share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
      assertEquals(2, paths.size());
      assertEquals("B", read(paths.get(1)));
      // takePending empties the pending list, so a second call returns nothing.
      assertEquals(Collections.emptyList(), this.takePending());
   }

   @Test
   public void sendMultipleKeepsStreamsThatHaveTheSameName() throws Exception {
      new File(this.temp.getRoot(), "live").mkdir();
      // Both streams are named a.cho; each is stored and keeps its own contents.
      ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(this.song("a.cho", "A"), this.song("live/a.cho", "B")));
      List<String> paths = this.share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
      assertEquals("A", read(paths.get(0)));
      assertEquals("B", read(paths.get(1)));
   }

   @Test
   public void sendOfMultiLineTextStoresItUnderTheSubject() throws Exception {
      List<String> paths = this.share(send("My song", "{title: Mine}\n[C]La"));
      // Text with a line break is stored in a file named after the subject plus .txt.
      assertEquals("My song.txt", new File(paths.get(0)).getName());
      assertEquals("{title: Mine}\n[C]La", read(paths.get(0)));
   }

   @Test
   public void textSharesNeedSeveralLinesAndFallBackToAFixedTitle() throws Exception {
      // A blank subject falls back to "Shared song".
      assertEquals("Shared song.txt", new File(this.share(send(" ", "a\nb")).get(0)).getName());
      // One line with only a trailing newline is not stored at all.
      assertEquals(Collections.emptyList(), this.share(send("My song", "one line\n")));
   }

   @Test
   public void viewWhileRunningAddsOneMorePath() throws Exception {
      this.share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, this.song("a.cho", "A")));
      // share already took the first path, and newIntent delivers an ACTION_VIEW intent with the
      // Uri as its data through onNewIntent.
      this.controller.newIntent(new Intent(Intent.ACTION_VIEW, this.song("b.cho", "B")));
      // Only B's path is pending, so exactly one comes back.
      List<String> paths = this.takePending();
      assertEquals(1, paths.size());
      assertEquals("B", read(paths.get(0)));
   }

   @Test
   public void onlyOtherAppsContentUrisAreTaken() throws Exception {
      File file = new File(this.temp.getRoot(), "a.cho");
      Files.write(file.toPath(), new byte[]{'A'});
      // A file Uri and a content Uri whose authority starts with the app's own package name are
      // both refused.
      ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(Uri.fromFile(file), Uri.parse("content://app.main.files/a.cho")));
      assertEquals(Collections.emptyList(), this.share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)));
      // Confirms the package name that the refused authority was built from.
      assertEquals("app.main", this.controller.get().getPackageName());
   }

   @Test
   public void sharesOlderThanAnHourAreRemoved() throws Exception {
      File incoming = new File(RuntimeEnvironment.getApplication().getCacheDir(), "incoming");
      File old = new File(incoming, "1/live");
      old.mkdirs();
      Files.write(new File(old, "a.cho").toPath(), new byte[]{'A'});
      File fresh = new File(incoming, "2");
      fresh.mkdirs();
      // 3,700,000 ms is just over one hour (3,600,000 ms), so folder 1 is older than the limit
      // while folder 2 keeps a fresh time.
      old.getParentFile().setLastModified(System.currentTimeMillis() - 3700000L);
      // The incoming folders are checked after this share has been handled.
      this.share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, this.song("b.cho", "B")));
      // Folder 1 is removed along with its nested live/a.cho, even though only 1's own time was
      // set back.
      assertFalse(old.getParentFile().exists());
      assertTrue(fresh.exists());
   }
}
