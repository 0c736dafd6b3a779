package app.systembars;

import android.view.View;
import android.view.Window;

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
    Window window = this.window;
    if (light) {
      // Drop the translucent status bar and let the window draw its background.
      window.clearFlags(67108864);
      // Integer.MIN_VALUE is the single top bit; the light look needs the window to draw the bar
      // backgrounds.
      window.addFlags(Integer.MIN_VALUE);
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
      return;
    }

    View decorView = window.getDecorView();
    // Turning light off leaves the window flags unchanged.
    decorView.setSystemUiVisibility(-8193 & decorView.getSystemUiVisibility());
  }
}
