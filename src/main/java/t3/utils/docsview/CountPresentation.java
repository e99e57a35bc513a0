/*
 * Passed to runCount to choose inline or dialog output; showsDialog tests for DIALOG.
 */
package t3.utils.docsview;

/**
 * Where a document count is presented: inline in the status bar's count widget, or in a dialog.
 */
public enum CountPresentation {
  INLINE,
  DIALOG;

  public boolean showsDialog() {
    return this == DIALOG;
  }
}
