package app.systembars;

import android.view.WindowInsetsController;

public abstract class InsetsHelper {
   public static void clearLightNavigationBars(WindowInsetsController controller) {
      // Appearance 0 under mask 16 clears just the light navigation bars bit.
      controller.setSystemBarsAppearance(0, 16);
   }

   public static void setLightNavigationBars(WindowInsetsController controller) {
      controller.setSystemBarsAppearance(16, 16);
   }

   public static void setLightStatusBars(WindowInsetsController controller) {
      // 8 is the light status bars bit.
      controller.setSystemBarsAppearance(8, 8);
   }

   public static void clearLightStatusBars(WindowInsetsController controller) {
      controller.setSystemBarsAppearance(0, 8);
   }
}
