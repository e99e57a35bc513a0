package t3.utils.gui.auth.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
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
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        layout.verticalSpacing = 10;
        createContentArea(parent, layout);
        String text = "Show \"My resources\" in the sidebar";
        showResourcesToggle = new OptionToggle(contentArea, text, null);
        addSearchable(() -> new Pair<>(text, showResourcesToggle.getButton()));
        Label note = new Label(contentArea, SWT.WRAP);
        note.setText("My resources lists the folders shared with your team and your local repository.");
        GridData data = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        data.widthHint = 450;
        note.setLayoutData(data);
        finishContentArea();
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
