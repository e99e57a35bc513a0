/*
 * Two themed text colors for search index labels, each looked up by theme alias with a fixed RGB
 * fallback.
 */
package app.searchindex;

import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.RGB;

import app.utils.gui.ColorStyler;
import t3.utils.gui.theming.Theme;

enum SearchIndexTextStyle {
  SECONDARY("search-index-secondary-text", new RGB(112, 112, 112)),
  FIELD("search-index-field-text", new RGB(31, 95, 173));

  private final String themeAlias;
  private final RGB defaultColor;

  SearchIndexTextStyle(String themeAlias, RGB defaultColor) {
    this.themeAlias = themeAlias;
    this.defaultColor = defaultColor;
  }

  final Styler createStyler() {
    // The color is looked up on every call, so each styler uses the theme color that is current
    // when it is created.
    return new ColorStyler(null, Theme.getColor(themeAlias, defaultColor), null);
  }
}
