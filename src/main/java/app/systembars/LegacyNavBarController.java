package app.systembars;

import android.view.View;
import android.view.Window;

/**
 * Adds light navigation bar control on top of the inherited status bar handling.
 */
public final class LegacyNavBarController extends LegacyBarController {
  public LegacyNavBarController(Window window) {
    super(window);
  }

  @Override
  public final void setLightNavigationBars(boolean light) {
    Window window = this.window;
    if (light) {
      // Drop the translucent navigation bar and let the window draw its background.
      window.clearFlags(134217728);
      window.addFlags(Integer.MIN_VALUE);
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
      return;
    }

    // Only the light flag is cleared; the window flags set above stay as they are.
    View decorView = window.getDecorView();
    decorView.setSystemUiVisibility(-17 & decorView.getSystemUiVisibility());
  }
}
