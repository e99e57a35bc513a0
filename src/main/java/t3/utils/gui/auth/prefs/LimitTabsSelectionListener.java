/*
 * Reads the page's check box on each user selection and passes its state to setLimitTabs, so the
 * field follows the box.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Limit number of result tabs" check box enables the field for the number.
 */
class LimitTabsSelectionListener extends SelectionAdapter {

    final IntelliShellPage page;

    LimitTabsSelectionListener(IntelliShellPage page) {
        this.page = page;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        page.setLimitTabs(page.limitTabsCheck.getSelection());
    }
}
