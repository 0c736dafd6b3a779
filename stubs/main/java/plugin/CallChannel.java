// Stand-in for the UI framework's channel API (not in this repo): a named channel between the UI
// and native code. Channels are kept by name; the UI calls in through call(), native code calls
// the UI through invoke(), which the handler set with onInvoke() answers.
package plugin;

import bridge.CallHandler;

import channel.CallResult;

import java.util.HashMap;
import java.util.Map;

import support.ChannelCall;

public final class CallChannel {
   private static final Map<String, CallChannel> CHANNELS = new HashMap<>();
   private static final CallResult IGNORED = new CallResult() {
      @Override
      public void success(Object result) {
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
      }

      @Override
      public void notImplemented() {
      }
   };
   private CallHandler nativeHandler;
   private CallHandler uiHandler;

   public static synchronized CallChannel named(String name) {
      return CHANNELS.computeIfAbsent(name, key -> new CallChannel());
   }

   /**
    * Sets the native handler that answers the UI's calls.
    */
   public void register(CallHandler handler) {
      this.nativeHandler = handler;
   }

   /**
    * Sets the UI's handler that answers native calls.
    */
   public void onInvoke(CallHandler handler) {
      this.uiHandler = handler;
   }

   /**
    * The UI calls native code.
    */
   public void call(String method, Object arguments, CallResult result) {
      dispatch(this.nativeHandler, method, arguments, result);
   }

   /**
    * Native code calls the UI; a null callback ignores the reply.
    */
   public void invoke(String method, Object arguments, CallResult callback) {
      dispatch(this.uiHandler, method, arguments, callback == null ? IGNORED : callback);
   }

   private static void dispatch(CallHandler handler, String method, Object arguments, CallResult result) {
      if (handler == null) {
         result.notImplemented();
         return;
      }

      handler.onMethodCall(new ChannelCall(method, arguments), result);
   }
}
