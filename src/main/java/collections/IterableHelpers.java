/*
 * Only a Collection reports its real size; any other iterable gets 10 without being iterated.
 */
package collections;

import java.util.Collection;

public final class IterableHelpers {
   /**
    * A collection's size, else 10.
    */
   public static int sizeOrDefault(Iterable items) {
      return items instanceof Collection ? ((Collection) items).size() : 10;
   }
}
