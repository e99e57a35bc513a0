/*
 * Builds a one-column preferences page holding a single toggle and a wrapping note. The toggle
 * mirrors the EldeRex flag of AppSettings: it is copied into the control when the page is built
 * and written back when save runs.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for team sharing: whether the "My resources" section (shared folders and the
 * local repository) is shown in the sidebar.
 */
public class EldeRexPage extends BasePage {

    private OptionToggle showResourcesToggle;

    public EldeRexPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 1);
        showResourcesToggle = new OptionToggle(this, contentArea, "Show \"My resources\" in the sidebar");
        Label note = new Label(contentArea, SWT.WRAP);
        note.setText("My resources lists the folders shared with your team and your local repository.");
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        // A wrapping label needs a width hint; otherwise its preferred width is the whole text on
        // one line.
        data.widthHint = 450;
        note.setLayoutData(data);
        finishContentArea();
        // Must follow the toggle's creation, since loading dereferences it.
        loadSettings();
    }

    @Override
    protected void save() {
        AppSettings.getInstance().setEldeRex(showResourcesToggle.isSelected());
    }

    @Override
    protected void loadSettings() {
        showResourcesToggle.setSelected(AppSettings.getInstance().isEldeRex());
    }
}
