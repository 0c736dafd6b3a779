/*
 * Implements CallResult, so a test can pass it straight to CallChannel.call and read the outcome
 * from its public fields. call dispatches at once; await then runs Robolectric's main looper until
 * one of the three reply methods sets done. args builds argument maps, and drain and idleUntil let
 * tests wait for background work and the main-thread work it posts.
 */
package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import channel.CallResult;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import plugin.CallChannel;

/**
 * The UI's side of one call in tests: keeps the reply, and runs the main looper until it comes.
 */
public final class Reply implements CallResult {
   public boolean done;
   public Object value;
   public String errorCode;
   public String errorMessage;
   public boolean notImplemented;

   public static Reply call(String channel, String method, Object arguments) {
      Reply reply = new Reply();
      CallChannel.named(channel).call(method, arguments, reply);
      return reply;
   }

   public static Map<String, Object> args(Object... keysAndValues) {
      HashMap<String, Object> map = new HashMap<>();
      // Reads key, value pairs: args("uri", u, "job", 1) gives {uri=u, job=1}. A repeated key
      // keeps its last value. An odd count throws ArrayIndexOutOfBoundsException on the missing
      // value, and a non-String key throws ClassCastException.
      for (int index = 0; index < keysAndValues.length; index += 2) {
         map.put((String) keysAndValues[index], keysAndValues[index + 1]);
      }
      return map;
   }

   /**
    * Runs the main looper until condition holds, for ten seconds at most.
    */
   public static void idleUntil(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 10000L;
      // The condition is checked before the first idle, so a condition already met returns at
      // once. Thread.yield gives other threads a turn between passes.
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
         Thread.yield();
      }
   }

   /**
    * Waits for what is queued on executor, then runs what it posted to the main looper.
    */
   public static void drain(ExecutorService executor) throws Exception {
      executor.submit(() -> { }).get();
      shadowOf(Looper.getMainLooper()).idle();
   }

   public Reply await() {
      idleUntil(() -> this.done);
      return this;
   }

   @Override
   public void success(Object result) {
      this.value = result;
      this.done = true;
   }

   @Override
   public void error(String errorCode, String errorMessage, Object errorDetails) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.done = true;
   }

   @Override
   public void notImplemented() {
      this.notImplemented = true;
      this.done = true;
   }
}
