/*
 * Wraps one item, null included, in an immutable one-element list.
 */
package collection;

import java.util.Collections;
import java.util.List;

public final class ListUtils {
   public static List listOf(Object item) {
      return Collections.singletonList(item);
   }
}
