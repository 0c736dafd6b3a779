// Stand-in for the UI framework's channel API (not in this repo): the native side of a channel.
package bridge;

import channel.CallResult;

import support.ChannelCall;

public interface CallHandler {
   void onMethodCall(ChannelCall call, CallResult result);
}
