/*
 * Holds the four status bar margins; defaults() gives 5 at left and right and 2 at top and bottom.
 */
package t3.utils.docsview;

/**
 * Margins of a documents view's status bar.
 */
public record StatusBarLayout(int marginLeft, int marginTop, int marginRight, int marginBottom) {

  public static StatusBarLayout defaults() {
    return new StatusBarLayout(5, 2, 5, 2);
  }
}
