package app.systembars;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import compat.BarsController;

/**
 * Handles status bars only, through window flags and decor view flags; window must not be null.
 */
public class LegacyBarController extends BarsController {
  public final Window window;

  public LegacyBarController(Window window) {
    this.window = window;
  }

  @Override
  public final void setLightStatusBars(boolean light) {
    if (light) {
      // Drop the translucent status bar and let the window draw its background.
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      // The light look needs the window to draw the bar backgrounds.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | decorView.getSystemUiVisibility());
      return;
    }

    View decorView = window.getDecorView();
    // Turning light off leaves the window flags unchanged.
    decorView.setSystemUiVisibility(~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & decorView.getSystemUiVisibility());
  }
}
