package app.systembars;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import compat.BarsController;

/**
 * Sets the light status and navigation bar look through both the decor view's visibility flags and
 * the insets controller.
 */
public class InsetsBarController extends BarsController {
  public final WindowInsetsController insetsController;
  public final Window window;

  /**
   * The insets controller is read once here, and getInsetsController() is called on window, so
   * window must not be null.
   */
  public InsetsBarController(Window window) {
    this.insetsController = window.getInsetsController();
    this.window = window;
  }

  @Override
  public final void setLightNavigationBars(boolean light) {
    Window window = this.window;
    if (light) {
      if (window != null) {
        View decorView = window.getDecorView();
        // 16 is the light navigation bar flag; OR-ing keeps every other visibility flag as it was.
        decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
      }

      InsetsHelper.setLightNavigationBars(this.insetsController);
      return;
    }

    if (window != null) {
      View decorView = window.getDecorView();
      // -17 is ~16, so only the light navigation bar flag is cleared.
      decorView.setSystemUiVisibility(-17 & decorView.getSystemUiVisibility());
    }

    InsetsHelper.clearLightNavigationBars(this.insetsController);
  }

  @Override
  public final void setLightStatusBars(boolean light) {
    Window window = this.window;
    if (light) {
      if (window != null) {
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
      }

      InsetsHelper.setLightStatusBars(this.insetsController);
      return;
    }

    if (window != null) {
      View decorView = window.getDecorView();
      // -8193 is ~8192, so only the light status bar flag is cleared.
      decorView.setSystemUiVisibility(-8193 & decorView.getSystemUiVisibility());
    }

    InsetsHelper.clearLightStatusBars(this.insetsController);
  }
}
