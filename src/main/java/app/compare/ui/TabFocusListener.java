/*
 * Forwards each focus gain on the widget it is attached to to the comparison tab's onFocusGained.
 */
package app.compare.ui;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class TabFocusListener extends FocusAdapter {

    TabFocusListener(final ComparisonTabView view) {
        super();
        this.tab = view;
    }

    final ComparisonTabView tab;

    @Override
    public void focusGained (final FocusEvent evt) {
        this.tab.onFocusGained();
    }

}
