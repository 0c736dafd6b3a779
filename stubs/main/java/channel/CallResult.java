// Stand-in for the UI framework's channel API (not in this repo): the reply to one call.
package channel;

import bridge.ErrorReply;

public interface CallResult extends ErrorReply {
   void success(Object result);

   void notImplemented();
}
