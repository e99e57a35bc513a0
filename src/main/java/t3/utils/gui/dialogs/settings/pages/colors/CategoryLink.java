package t3.utils.gui.dialogs.settings.pages.colors;

import java.util.function.Supplier;

/**
 * Another colours page whose current colours a page can copy: its name and its colours as they
 * are edited at the moment of copying.
 */
public record CategoryLink(String name, Supplier<ViewConfig> config) {
}
