/*
 * Checks two-entry split weights and converts pixel sizes into percentages for a main area and a
 * sidebar. Weights that are missing, the wrong length or not positive are replaced by a fresh copy
 * of the 70/30 default.
 */
package t3.eldanex.gui.sidebar;

import java.util.Arrays;
import java.util.Optional;

import org.pmw.tinylog.Logger;

final class SidebarWeights {

  private static final int[] defaultWeights = new int[]{70, 30};

  private SidebarWeights() { }

  static boolean isInvalid(int[] weights) {
    // Null, any length other than 2, or any zero or negative entry makes the weights invalid.
    if (null == weights || weights.length != defaultWeights.length) {
      return true;
    }
    for (int w : weights) {
      if (w <= 0) {
        return true;
      }
    }
    return false;
  }

  static int[] validate(int[] weights) {
    if (isInvalid(weights)) {
      Logger.debug("Sidebar split weights {0} are invalid, using default {1}",
          Arrays.toString(weights), Arrays.toString(defaultWeights));
      // A clone is returned so that callers cannot change the shared default array.
      return defaultWeights.clone();
    }
    return weights;
  }

  static int clampPercent(int percent) {
    return Math.max(1, Math.min(percent, 99));
  }

  /**
   * For example, a collapsed size of 40, a sidebar of 300 and a total of 1000 gives 30 percent, so
   * the result is {70, 30}. A sidebar of 5 gives 0, which is clamped to 1, so the result is {99,
   * 1}. The result is empty when the sidebar is no wider than its collapsed size or the total is
   * zero or less, which also avoids dividing by zero.
   */
  static Optional<int[]> toWeights(int collapsedSize, int sidebarSize, int totalSize) {
    if (collapsedSize < sidebarSize && totalSize > 0) {
      int sidebarPercent = clampPercent((sidebarSize * 100) / totalSize);
      int mainPercent = 100 - sidebarPercent;
      return Optional.of(new int[]{mainPercent, sidebarPercent});
    }
    return Optional.empty();
  }
}
