/*
 * Two-valued flag whose test is writesBack.
 */
package t3.utils.docsview;

/**
 * Whether a corrected page size is written back into the page size combo.
 */
enum PageSizeWriteBack {
  WRITE_BACK,
  LEAVE_ALONE;

  boolean writesBack() {
    return this == WRITE_BACK;
  }
}
