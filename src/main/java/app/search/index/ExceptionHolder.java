/*
 * Immutable wrapper that carries a Throwable as the payload of a failure result.
 */
package app.search.index;

public class ExceptionHolder {

  private final Throwable error;

  public ExceptionHolder(Throwable error) {
    this.error = error;
  }

  public Throwable getThrowable() {
    return error;
  }

}
