/*
 * Maps a boolean to a progress mode and back; of takes true as INDETERMINATE.
 */
package t3.utils.docsview;

/**
 * Whether the status bar's progress bar shows a known fraction or just activity.
 */
enum ProgressMode {
  DETERMINATE,
  INDETERMINATE;

  static ProgressMode of(boolean indeterminate) {
    return indeterminate ? INDETERMINATE : DETERMINATE;
  }

  boolean isIndeterminate() {
    return this == INDETERMINATE;
  }
}
