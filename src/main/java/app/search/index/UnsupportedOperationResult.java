/*
 * Marker ExceptionHolder with a fixed exception, so callers can detect an unsupported operation by
 * its type.
 */
package app.search.index;

public class UnsupportedOperationResult extends ExceptionHolder {

  public UnsupportedOperationResult() {
    super(new RuntimeException("Not supported"));
  }
}
