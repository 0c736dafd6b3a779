package app.systembars;

import android.view.WindowInsetsController;

public abstract class InsetsHelper {
   public static void clearLightNavigationBars(WindowInsetsController controller) {
      // Appearance 0 under mask 16 clears just the light navigation bars bit.
      controller.setSystemBarsAppearance(0, 16);
   }
}
