package t3.utils.gui.auth.prefs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for background operations (exports, imports, copies running in the sidebar's
 * operations list): whether the list is shown when an operation starts and whether finished
 * operations are removed from it.
 */
public class BackgroundOperationsPage extends BasePage {

    static final String SHOW_ON_START = "operations.showPaneOnStart";
    static final String REMOVE_FINISHED = "operations.removeFinished";

    private OptionToggle showOnStartToggle;
    private OptionToggle removeFinishedToggle;

    public BackgroundOperationsPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 1);
        showOnStartToggle = new OptionToggle(this, contentArea, "Show the operations list when an operation starts");
        removeFinishedToggle = new OptionToggle(this, contentArea, "Remove successfully finished operations from the list");
        finishContentArea();
        loadSettings();
    }

    @Override
    protected void save() {
        AppSettings.getInstance().prefs().setFlag(SHOW_ON_START, showOnStartToggle.isSelected());
        AppSettings.getInstance().prefs().setFlag(REMOVE_FINISHED, removeFinishedToggle.isSelected());
    }

    @Override
    protected void loadSettings() {
        showOnStartToggle.setSelected(AppSettings.getInstance().prefs().getFlag(SHOW_ON_START, true));
        removeFinishedToggle.setSelected(AppSettings.getInstance().prefs().getFlag(REMOVE_FINISHED, false));
    }
}
