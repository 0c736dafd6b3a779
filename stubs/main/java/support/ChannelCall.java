// Stand-in for the UI framework's channel API (not in this repo): one call, a method name and
// its arguments (a map, or null).
package support;

import java.util.Map;

public final class ChannelCall {
   public final String method;
   public final Object arguments;

   public ChannelCall(String method, Object arguments) {
      this.method = method;
      this.arguments = arguments;
   }

   /**
    * The argument under key, or null when there is none.
    */
   public Object argument(String key) {
      return this.arguments instanceof Map ? ((Map) this.arguments).get(key) : null;
   }
}
