/*
 * Switches the light look of the status and navigation bars through two mechanisms at once. One is
 * the legacy system UI visibility flags on the window's decor view, the other is the
 * WindowInsetsController taken from the window at construction. Each setter ORs in or masks out
 * its one flag, then sets or clears the matching appearance bit through InsetsHelper.
 */
package app.systembars;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import compat.BarsController;

public class InsetsBarController extends BarsController {
  public final WindowInsetsController insetsController;
  public final Window window;

  public InsetsBarController(Window window) {
    // The controller is fetched once here and reused by every setter.
    this.insetsController = window.getInsetsController();
    this.window = window;
  }

  @Override
  public final void setLightNavigationBars(boolean light) {
    if (light) {
      // Without a window, the decor view step is skipped but the insets controller call still
      // runs.
      if (window != null) {
        View decorView = window.getDecorView();
        // OR-ing keeps every other visibility flag as it was.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | decorView.getSystemUiVisibility());
      }

      InsetsHelper.setLightNavigationBars(this.insetsController);
      return;
    }

    if (window != null) {
      View decorView = window.getDecorView();
      // Only the light navigation bar flag is cleared.
      decorView.setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR & decorView.getSystemUiVisibility());
    }

    InsetsHelper.clearLightNavigationBars(this.insetsController);
  }

  @Override
  public final void setLightStatusBars(boolean light) {
    // Same two-step pattern as the navigation bar setter, applied to the status bar flag and
    // appearance bit.
    if (light) {
      if (window != null) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | decorView.getSystemUiVisibility());
      }

      InsetsHelper.setLightStatusBars(this.insetsController);
      return;
    }

    if (window != null) {
      View decorView = window.getDecorView();
      // Only the light status bar flag is cleared.
      decorView.setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & decorView.getSystemUiVisibility());
    }

    InsetsHelper.clearLightStatusBars(this.insetsController);
  }
}
