/*
 * Builds an insertion-ordered map from pairs; a repeated first keeps the position of its first
 * pair but takes the last pair's second.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.ValuePair;

public final class MapHelpers {
   /**
    * A map of the pairs' first to second, in the order given.
    */
   public static Map mapOf(ValuePair... pairs) {
      LinkedHashMap map = new LinkedHashMap<>();
      for (ValuePair pair : pairs) {
         map.put(pair.first, pair.second);
      }

      return map;
   }
}
