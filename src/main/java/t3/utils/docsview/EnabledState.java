/*
 * Two-valued state that maps a boolean to a named constant with of and back with isEnabled.
 */
package t3.utils.docsview;

/**
 * Enabled or disabled state of a group of controls.
 */
enum EnabledState {
  ENABLED,
  DISABLED;

  static EnabledState of(boolean enabled) {
    return enabled ? ENABLED : DISABLED;
  }

  boolean isEnabled() {
    return this == ENABLED;
  }
}
