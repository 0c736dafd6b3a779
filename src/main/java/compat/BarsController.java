/*
 * Sets how light the status and navigation bar icons are; both methods do nothing unless a
 * subclass overrides them.
 */
package compat;

/**
 * Base of the system bar controllers; a bar that a controller does not override is left alone.
 */
public abstract class BarsController {
  public void setLightStatusBars(boolean light) {
  }

  public void setLightNavigationBars(boolean light) {
  }
}
