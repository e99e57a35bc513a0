package app.searchindex;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

import t3.utils.gui.theming.Theme;

/**
 * Shared color tokens for the search-indexes panel, routed through the theme
 * system.
 */
final class SearchColors
{
  private SearchColors()
  {
  }

  /** Dimmed secondary/description text color. */
  static Color secondaryTextColor()
  {
    return Theme.getColor("search-index-secondary-text", new RGB(112, 112, 112));
  }

  /** Background color for an invalid target. */
  static Color invalidBackgroundColor()
  {
    return Theme.getColor("invalid-target-background", new RGB(233, 212, 212));
  }

  /** Error color, also used for required-field markers. */
  static Color errorColor()
  {
    // Same color as the ERROR index status, so error text and required markers always match it.
    return IndexStatusColor.ERROR.getColor();
  }
}
