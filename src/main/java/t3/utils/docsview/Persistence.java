/*
 * Maps a persist boolean to a named constant with of and back with persists.
 */
package t3.utils.docsview;

/**
 * Whether a chosen view type is saved as the default view type.
 */
enum Persistence {
  PERSIST,
  TRANSIENT;

  static Persistence of(boolean persist) {
    return persist ? PERSIST : TRANSIENT;
  }

  boolean persists() {
    return this == PERSIST;
  }
}
