/*
 * Names the root of a walk; FileWalkIterator does all the listing and reads only start.
 */
package files;

import java.io.File;

/**
 * Every file and folder under start, start included; FileWalkIterator gives each folder after its
 * contents.
 */
public final class FileWalk {
   public final File start;

   public FileWalk(File start) {
      this.start = start;
   }
}
