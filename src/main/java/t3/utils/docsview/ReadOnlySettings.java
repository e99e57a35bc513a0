/*
 * Wraps one read-only flag; isReadOnly returns the same value as the record accessor.
 */
package t3.utils.docsview;

/**
 * The read-only state a documents view is asked to apply.
 */
public record ReadOnlySettings(boolean readOnly) {

  public boolean isReadOnly() {
    return readOnly;
  }
}
