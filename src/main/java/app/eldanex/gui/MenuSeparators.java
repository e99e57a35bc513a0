/*
 * Package-private relay to MenuUtils.addSeparator; the created separator or null it returns is
 * discarded, so callers cannot tell whether one was added.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * Separators of the main menu; see {@link MenuUtils#addSeparator(Menu)}.
 */
final class MenuSeparators {

    private MenuSeparators() {
    }

    static void addSeparator(Menu menu) {
        MenuUtils.addSeparator(menu);
    }
}
