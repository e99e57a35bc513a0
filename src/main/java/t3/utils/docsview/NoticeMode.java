/*
 * Two-valued flag that says whether a notice may be shown; isSilent is its test.
 */
package t3.utils.docsview;

/**
 * Whether applying a read-only state may show the read-only notice.
 */
public enum NoticeMode {
  SHOW,
  SILENT;

  public boolean isSilent() {
    return this == SILENT;
  }
}
