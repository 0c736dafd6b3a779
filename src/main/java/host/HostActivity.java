/*
 * Sets up the native side when the activity is created. It makes the SafBridge, ShareIntentHandler
 * and PrintBridge and registers them on the storage, share and printing channels. It then picks a
 * system bar controller by SDK level, sets light or dark bar icons, and hands the launch intent to
 * the share handler. Later intents and picker results go to that same handler and bridge.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import app.saf.SafBridge;
import app.saf.ShareIntentHandler;
import app.systembars.InsetsBarControllerImpl;
import app.systembars.LegacyBarController;
import app.systembars.LegacyNavBarController;

import compat.BarsController;

import plugin.CallChannel;
import plugin.PrintBridge;

/**
 * The program's start: joins the storage, share and printing channels to their handlers, hands
 * share and view intents on, routes picker results to SafBridge and sets the system bar look.
 */
public class HostActivity extends Activity {
   public SafBridge safBridge;
   public ShareIntentHandler shareIntentHandler;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.safBridge = new SafBridge(this, this);
      CallChannel.named("storage").register(this.safBridge);
      this.shareIntentHandler = new ShareIntentHandler(this, CallChannel.named("share"));
      CallChannel printing = CallChannel.named("printing");
      printing.register(new PrintBridge(this, printing));

      // Dark icons on light bars, unless the configuration is in night mode.
      int nightMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      // Only UI_MODE_NIGHT_YES counts as dark; NO and UNDEFINED both give light bars.
      boolean light = nightMode != Configuration.UI_MODE_NIGHT_YES;
      // The insets controller lives on the decor view, which exists only once asked for.
      this.getWindow().getDecorView();
      BarsController bars;
      // API 30 and up use InsetsBarControllerImpl, API 26 to 29 use LegacyNavBarController, and
      // older versions use LegacyBarController.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         bars = new InsetsBarControllerImpl(this.getWindow());
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         bars = new LegacyNavBarController(this.getWindow());
      } else {
         bars = new LegacyBarController(this.getWindow());
      }

      bars.setLightStatusBars(light);
      bars.setLightNavigationBars(light);
      // The launch intent is handled last, once every channel and handler exists.
      this.shareIntentHandler.handleIntent(this.getIntent());
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      this.shareIntentHandler.handleIntent(intent);
   }

   /**
    * Starts a picker whose result comes back to onActivityResult under requestCode.
    */
   public void startForResult(Intent intent, int requestCode) {
      this.startActivityForResult(intent, requestCode);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Every result goes to safBridge, which tells its own pickers apart by requestCode.
      this.safBridge.onActivityResult(requestCode, resultCode, data);
   }
}
