/*
 * Two-valued flag: of converts from a boolean, and showsCount converts back.
 */
package t3.utils.docsview;

/**
 * Whether a shown result also reports its document count in the status bar.
 */
enum CountDisplay {
  SHOW_COUNT,
  HIDE_COUNT;

  static CountDisplay of(boolean showCount) {
    return showCount ? SHOW_COUNT : HIDE_COUNT;
  }

  boolean showsCount() {
    return this == SHOW_COUNT;
  }
}
