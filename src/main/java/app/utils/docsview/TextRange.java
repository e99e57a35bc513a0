/*
 * An offset pair whose length is end minus start; for example, 3 to 7 gives 4.
 */
package app.utils.docsview;

/**
 * A range of text offsets, start inclusive and end exclusive.
 */
public record TextRange(int start, int end) {

  public int length() {
    return end - start;
  }
}
