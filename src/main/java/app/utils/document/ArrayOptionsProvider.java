/*
 * Defaults are SQUASH and subs included; implementers may override either.
 */
package app.utils.document;

public interface ArrayOptionsProvider {
  default ArrayMode getArrayMode() {
    return ArrayMode.SQUASH;
  }
  default boolean isIncludeSubs() {
    return true;
  }
}
