/*
 * Static wrappers that set or clear one light-bar appearance bit on a WindowInsetsController.
 * Because only that bit is in the mask, the other appearance bits keep their values.
 */
package app.systembars;

import android.view.WindowInsetsController;

public abstract class InsetsHelper {
   public static void clearLightNavigationBars(WindowInsetsController controller) {
      // Appearance 0 under the mask clears just the light navigation bars bit.
      controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
   }

   public static void setLightNavigationBars(WindowInsetsController controller) {
      // Passing the bit as both value and mask turns on that one bit only.
      controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
   }

   public static void setLightStatusBars(WindowInsetsController controller) {
      controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
   }

   public static void clearLightStatusBars(WindowInsetsController controller) {
      controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
   }
}
