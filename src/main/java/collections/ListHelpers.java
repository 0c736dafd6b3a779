/*
 * Copies a collection into a new, mutable ArrayList in the collection's iteration order.
 */
package collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListHelpers {
   /**
    * A copy, so later changes to items do not show in it.
    */
   public static List toList(Collection items) {
      return new ArrayList<>(items);
   }
}
