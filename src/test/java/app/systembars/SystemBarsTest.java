/*
 * Checks that HostActivity's window starts with light system bars in day mode and dark ones in
 * night mode, read both from the insets controller's appearance bits and from the decor view's
 * legacy visibility flags. It also checks that InsetsBarControllerImpl, LegacyBarController and
 * LegacyNavBarController switch each bar's lightness without touching unrelated flags. Each test
 * starts a fresh activity through startedWindow.
 */
package app.systembars;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import host.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SystemBarsTest {
   /**
    * Both legacy light-bar flags. The startup checks mask with these, so other flags the activity
    * sets do not disturb them.
    */
   private static final int LIGHT_FLAGS = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;

   private static Window startedWindow() {
      return Robolectric.buildActivity(HostActivity.class).setup().get().getWindow();
   }

   private static int appearance(Window window) {
      // The mask 24 keeps only the appearance bits these tests assert on; the night test expects 8
      // once only the status bar is light.
      return window.getInsetsController().getSystemBarsAppearance() & 24;
   }

   private static int flags(Window window) {
      return window.getDecorView().getSystemUiVisibility();
   }

   @Test
   public void dayModeStartsWithLightBars() {
      Window window = startedWindow();
      assertEquals(24, appearance(window));
      assertEquals(LIGHT_FLAGS, flags(window) & LIGHT_FLAGS);
   }

   @Test
   @Config(qualifiers = "night")
   public void nightModeStartsWithDarkBarsAndEachBarClearsAlone() {
      Window window = startedWindow();
      assertEquals(0, appearance(window));
      assertEquals(0, flags(window) & LIGHT_FLAGS);

      // Leaves only LAYOUT_STABLE set, so the exact comparisons below prove the controller adds
      // and removes just its own light flags.
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      InsetsBarController controller = new InsetsBarControllerImpl(window);
      controller.setLightStatusBars(true);
      controller.setLightNavigationBars(true);
      // Setting and then clearing the navigation bar shows that clearing one bar leaves the other
      // bar's light bit in place.
      controller.setLightNavigationBars(false);
      assertEquals(8, appearance(window));
      assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, flags(window));
      controller.setLightStatusBars(false);
      assertEquals(0, appearance(window));
      assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, flags(window));
   }

   @Test
   public void legacyControllersSetTheFlagsAndClearOnlyTheLightOnes() {
      Window window = startedWindow();
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
      window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      LegacyBarController statusOnly = new LegacyBarController(window);
      statusOnly.setLightStatusBars(true);
      statusOnly.setLightNavigationBars(true);
      assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, flags(window));
      int windowFlags = window.getAttributes().flags;
      // statusOnly ignored the navigation call, since the flags above hold only the status light.
      // It set the top bit (Integer.MIN_VALUE) and cleared translucent status, but left
      // translucent navigation.
      assertEquals(Integer.MIN_VALUE | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, windowFlags & (Integer.MIN_VALUE | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION));

      LegacyNavBarController both = new LegacyNavBarController(window);
      both.setLightNavigationBars(true);
      // The status light here is still the one statusOnly set. The navigation call adds the other
      // light flag and clears translucent navigation.
      assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | LIGHT_FLAGS, flags(window));
      assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

      both.setLightStatusBars(false);
      both.setLightNavigationBars(false);
      assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, flags(window));
      // Clearing both lights leaves the top window flag set.
      assertEquals(Integer.MIN_VALUE, window.getAttributes().flags & Integer.MIN_VALUE);
   }
}
