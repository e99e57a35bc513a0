/*
 * Maps a force-light boolean to a named icon mode with of and back with forcesLightMode.
 */
package t3.utils.docsview;

/**
 * Whether toolbar icons use the standard set or the light variant (for dark backgrounds).
 */
public enum IconMode {
  STANDARD,
  FORCE_LIGHT;

  public static IconMode of(boolean forceLight) {
    return forceLight ? FORCE_LIGHT : STANDARD;
  }

  public boolean forcesLightMode() {
    return this == FORCE_LIGHT;
  }
}
