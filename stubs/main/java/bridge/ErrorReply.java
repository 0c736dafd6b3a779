// Stand-in for the UI framework's channel API (not in this repo): the error half of a reply.
package bridge;

public interface ErrorReply {
   void error(String errorCode, String errorMessage, Object errorDetails);
}
