/*
 * Builds a two-column page of combos and toggles, fills them from AppSettings in loadSettings and
 * writes them back in save. Indexes are used directly: THEMES lines up with THEME_LABELS, and the
 * open-mode combo's positions line up with CollectionOpenMode ordinals. onActionSelected shows or
 * hides the restart notice from hasChanges, and loadSettings ends by calling it so the notice
 * matches the values just loaded. hasChanges compares against the theme in use, not the stored
 * setting, so only a theme differing from the running one counts as a change.
 */
package t3.utils.gui.auth.prefs;

import java.util.Locale;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.AppRuntime;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.theming.Theme2;
import t3.utils.settings.AppSettings;
import t3.utils.settings.CollectionOpenMode;

/**
 * Preferences page for the look of the program: the theme (takes effect after a restart), the
 * Quickstart page on start, what a double click on a collection opens, tree synchronisation, tab
 * titles and the Table View's embedded fields.
 */
public class AppearancePage extends BasePage {

    /**
     * Preference key for the Table View flag; getFlag reads it with false when nothing is stored.
     */
    static final String EXPAND_EMBEDDED_FIELDS = "tableView.expandEmbeddedFields";
    /**
     * Same positions as THEME_LABELS; selectedTheme returns THEMES[index] for the combo's index.
     */
    private static final String[] THEMES = {"light", "dark"};
    private static final String[] THEME_LABELS = {"Light", "Dark"};
    /**
     * Must follow CollectionOpenMode's ordinal order: save picks values()[index] and loadSettings
     * selects getMode().ordinal().
     */
    private static final String[] OPEN_MODE_LABELS = {"Collection tab", "IntelliShell", "Aggregation editor", "SQL query"};

    private Combo themeCombo;
    private Label restartNotice;
    private Combo openModeCombo;
    private OptionToggle quickstartToggle;
    private OptionToggle treeSyncToggle;
    private OptionToggle dbInTabToggle;
    private OptionToggle collectionInTitleToggle;
    private OptionToggle expandEmbeddedToggle;

    public AppearancePage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        // Two columns so the restart notice below can span the full width under the theme label
        // and combo.
        createContentArea(parent, 2);

        addSearchable(() -> label("Theme:"));
        themeCombo = new Combo(contentArea, SWT.READ_ONLY);
        themeCombo.setItems(THEME_LABELS);
        themeCombo.addSelectionListener(new ActionSelectionAdapter(this));
        restartNotice = new Label(contentArea, SWT.WRAP);
        restartNotice.setText("The new theme is used after " + AppRuntime.getName() + " was restarted.");
        restartNotice.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        addSearchable(() -> label("Double-clicking a collection opens:"));
        openModeCombo = new Combo(contentArea, SWT.READ_ONLY);
        openModeCombo.setItems(OPEN_MODE_LABELS);

        quickstartToggle = new OptionToggle(this, contentArea, "Show the Quickstart page on start");
        treeSyncToggle = new OptionToggle(this, contentArea, "Select the node of the current tab in the connection tree");
        dbInTabToggle = new OptionToggle(this, contentArea, "Show the database name in collection tab titles");
        collectionInTitleToggle = new OptionToggle(this, contentArea, "Show the collection name in SQL tab titles");
        expandEmbeddedToggle = new OptionToggle(this, contentArea, "Expand embedded fields in Table View by default");
        // A second listener on the toggle's own button, in addition to what OptionToggle sets up.
        expandEmbeddedToggle.getButton().addSelectionListener(new ExpandEmbeddedFieldsListener(this, contentArea));

        finishContentArea();
        // Runs last because it touches every widget and ends in onActionSelected, which needs
        // restartNotice.
        loadSettings();
    }

    private Pair<String, Object> label(String text) {
        Label label = new Label(contentArea, SWT.NONE);
        label.setText(text);
        return new Pair<>(text, label);
    }

    /** Shows that a restart is needed while the chosen theme differs from the one in use. */
    void onActionSelected() {
        boolean changed = hasChanges();
        restartNotice.setVisible(changed);
        ((GridData) restartNotice.getLayoutData()).exclude = !changed;
        updateContentArea();
    }

    private String selectedTheme() {
        int index = themeCombo.getSelectionIndex();
        // An index of -1 (nothing selected) gives null, which hasChanges and save treat as no
        // choice.
        return index < 0 ? null : THEMES[index];
    }

    private static int themeIndex(String theme) {
        // Any theme name containing "dark", in any case, maps to index 1; everything else,
        // including null, maps to 0. For example, "Dark-Blue" gives 1 and shows "Dark", while
        // "solarized" gives 0.
        return theme != null && theme.toLowerCase(Locale.ROOT).contains("dark") ? 1 : 0;
    }

    /**
     * False before the widgets exist. Example: running dark with "Light" chosen gives index 0, and
     * (0 == 1) is false, which differs from isDark() true, so the result is true and the notice
     * appears.
     */
    @Override
    public boolean hasChanges() {
        // compared with the theme in use, which changes only with a restart
        return isCreated() && selectedTheme() != null
                && (themeIndex(selectedTheme()) == 1) != Theme2.INSTANCE.isDark();
    }

    @Override
    protected void save() {
        // The theme and the open mode are written only when their combo has a selection; the
        // toggles are always written.
        AppSettings settings = AppSettings.getInstance();
        if (selectedTheme() != null) {
            settings.setTheme(selectedTheme());
        }
        if (openModeCombo.getSelectionIndex() >= 0) {
            settings.setMode(CollectionOpenMode.values()[openModeCombo.getSelectionIndex()]);
        }
        settings.setShowQuickstartPage(quickstartToggle.isSelected());
        settings.setTreeSyncEnabled(treeSyncToggle.isSelected());
        settings.setShowDbInCollectionTabs(dbInTabToggle.isSelected());
        settings.setShowCollectionInTabTitle(collectionInTitleToggle.isSelected());
        settings.getPreferences().setFlag(EXPAND_EMBEDDED_FIELDS, expandEmbeddedToggle.isSelected());
    }

    @Override
    protected void loadSettings() {
        AppSettings settings = AppSettings.getInstance();
        themeCombo.select(themeIndex(settings.getTheme()));
        openModeCombo.select(settings.getMode().ordinal());
        quickstartToggle.setSelected(settings.isQuickstartEnabled());
        treeSyncToggle.setSelected(settings.isTreeSyncEnabled());
        dbInTabToggle.setSelected(settings.isShowDbInCollectionTabs());
        collectionInTitleToggle.setSelected(settings.showCollectionInTabTitle());
        expandEmbeddedToggle.setSelected(settings.getPreferences().getFlag(EXPAND_EMBEDDED_FIELDS, false));
        onActionSelected();
    }

    /**
     * Shows the stored values again (after the licence changed).
     */
    public void refreshAppearance() {
        // Before createControl the widgets are null, so reloading is skipped until the page is
        // built.
        if (isCreated()) {
            loadSettings();
        }
    }
}
