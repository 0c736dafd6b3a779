/*
 * Lists the whole tree in the constructor, adding each folder's children recursively before the
 * folder itself, then hands the files out in that order. Files created after construction are not
 * seen.
 */
package files;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Walks a FileWalk with each folder after its contents, so deleting in walk order removes whole
 * folders.
 */
public final class FileWalkIterator implements Iterator<File> {
   private final ArrayDeque<File> files = new ArrayDeque<>();

   public FileWalkIterator(FileWalk walk) {
      this.add(walk.start);
   }

   private void add(File file) {
      File[] children = file.listFiles();
      // listFiles gives null for a plain file or a folder it cannot read, so either is added as a
      // leaf.
      if (children != null) {
         for (File child : children) {
            this.add(child);
         }
      }

      this.files.add(file);
   }

   @Override
   public boolean hasNext() {
      return !this.files.isEmpty();
   }

   @Override
   public File next() {
      // remove throws NoSuchElementException once the queue is empty, as the Iterator contract
      // requires.
      return this.files.remove();
   }
}
