/*
 * A settings page with no controls that never matches a search filter; its refresh only calls the
 * onRefresh hook, which does nothing.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.preferences.BasePage;

public class EmptySettingsPage extends BasePage {

    public EmptySettingsPage() {
        super(null);
    }

    @Override
    protected void createControl(Composite parent) {
        // No controls for this page
    }

    @Override
    public boolean matchesFilter(String pattern) {
        return false;
    }

    @Override
    protected void onRefresh() {

    }

    @Override
    public void refresh() {
        onRefresh();
    }
}
