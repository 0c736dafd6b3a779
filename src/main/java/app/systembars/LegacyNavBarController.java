/*
 * Adds light navigation bar switching to LegacyBarController, using window flags and the decor
 * view's system UI visibility in the same way the parent handles the status bar.
 */
package app.systembars;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class LegacyNavBarController extends LegacyBarController {
  public LegacyNavBarController(Window window) {
    super(window);
  }

  @Override
  public final void setLightNavigationBars(boolean light) {
    if (light) {
      // Drop the translucent navigation bar and let the window draw its background.
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | decorView.getSystemUiVisibility());
      return;
    }

    // Turning the light look off only clears the visibility bit. The window flags changed when it
    // was turned on stay as they are.
    View decorView = window.getDecorView();
    decorView.setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR & decorView.getSystemUiVisibility());
  }
}
