/*
 * Has a single method, copy, which implementors run to place their current selection on the
 * clipboard.
 */
package app.utils.docsview;

/**
 * Something that copies its selection to the clipboard.
 */
public interface CopyTarget {

  void copy();
}
