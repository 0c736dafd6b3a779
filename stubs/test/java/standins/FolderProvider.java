// Stand-in for the device's storage (the system document provider and the files it serves), for
// runs under Robolectric: a plain ContentProvider, since Robolectric can't query a
// DocumentsProvider. It serves files on disk under DocumentsContract's tree, document and children
// URIs; a document's id is its file's path.
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderProvider extends ContentProvider {
   public static final String AUTHORITY = "standins.folders";

   @Override
   public boolean onCreate() {
      return true;
   }

   /**
    * One row for a document, or one a child for a children URI, with the projection's columns.
    */
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      File file = new File(DocumentsContract.getDocumentId(uri));
      File[] files = uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file};
      MatrixCursor cursor = new MatrixCursor(projection);
      for (File child : files) {
         cursor.newRow()
               .add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, child.getPath())
               .add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, child.getName())
               .add(DocumentsContract.Document.COLUMN_MIME_TYPE, child.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream")
               .add(DocumentsContract.Document.COLUMN_SIZE, child.length());
      }
      return cursor;
   }

   @Override
   public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
   }

   @Override
   public String getType(Uri uri) {
      return null;
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      return null;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
   }
}
