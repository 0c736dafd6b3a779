/*
 * Concrete InsetsBarController that adds nothing beyond passing the window through.
 */
package app.systembars;

import android.view.Window;

public final class InsetsBarControllerImpl extends InsetsBarController {
  public InsetsBarControllerImpl(Window window) {
    super(window);
  }
}
