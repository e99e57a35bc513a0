/*
 * Builds a page with three checkboxes, a retention spinner and a wrapping note. loadSettings fills
 * these from CollectionHistory and AppSettings, and save writes the auto-clear flag, retention
 * days and size warning flag. save leaves out the recording checkbox; the dialog reads it through
 * isChoice instead. setHistoryOptionsEnabled keeps the dependent controls in step with the
 * recording choice. The spinner is editable only while both recording and auto-clear are selected.
 */
package t3.utils.gui.auth.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.history.settings.CollectionHistory;
import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for collection history: recording it for all connections, removing entries
 * older than a number of days, and the warning about a large history folder. The dialog switches
 * the recording on or off after saving, by asking {@link #isChoice(boolean)}.
 */
public class CollectionHistoryPage extends BasePage {

    /**
     * Key of the retention in days; a stored value of 0 or less falls back to
     * DEFAULT_RETENTION_DAYS in loadSettings.
     */
    static final String RETENTION_DAYS = "collectionHistory.retentionDays";
    static final int DEFAULT_RETENTION_DAYS = 30;

    Button enableHistoryButton;
    private Button autoClearButton;
    private Spinner retentionSpinner;
    private Button sizeWarningButton;

    public CollectionHistoryPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 2);

        addSearchable(() -> {
            enableHistoryButton = check("Enable collection history for all connections");
            return new Pair<>(enableHistoryButton.getText(), enableHistoryButton);
        });
        enableHistoryButton.addSelectionListener(new CheckboxSelectionListener(this));

        addSearchable(() -> {
            autoClearButton = new Button(contentArea, SWT.CHECK);
            autoClearButton.setText("Delete history entries older than (days):");
            return new Pair<>(autoClearButton.getText(), autoClearButton);
        });
        retentionSpinner = new Spinner(contentArea, SWT.BORDER);
        // Selection 30, range 1 to 3650, no decimal digits, step 1, page step 30.
        retentionSpinner.setValues(DEFAULT_RETENTION_DAYS, 1, 3650, 0, 1, 30);
        // Also checks getEnabled, so toggling auto-clear can't enable the spinner while recording
        // is off and setHistoryOptionsEnabled has disabled the checkbox.
        autoClearButton.addListener(SWT.Selection, e -> retentionSpinner.setEnabled(
                autoClearButton.getEnabled() && autoClearButton.getSelection()));

        addSearchable(() -> {
            sizeWarningButton = check("Warn on start when the history takes more than 1 GB");
            return new Pair<>(sizeWarningButton.getText(), sizeWarningButton);
        });

        Label note = new Label(contentArea, SWT.WRAP);
        note.setText("Collection history keeps the documents changed by your operations so that they can be restored.");
        GridData noteData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
        // A width hint gives the wrapping label a width to wrap at instead of growing to one long
        // line.
        noteData.widthHint = 450;
        note.setLayoutData(noteData);
        finishContentArea();
        // Runs after every control exists, because it ends by setting their enabled state.
        loadSettings();
    }

    private Button check(String text) {
        Button button = new Button(contentArea, SWT.CHECK);
        button.setText(text);
        button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        return button;
    }

    /**
     * Enables the options that apply only while the history is recorded.
     */
    void setHistoryOptionsEnabled(boolean enabled) {
        autoClearButton.setEnabled(enabled);
        // The spinner needs both conditions: with recording on but auto-clear off, it stays
        // disabled.
        retentionSpinner.setEnabled(enabled && autoClearButton.getSelection());
        sizeWarningButton.setEnabled(enabled);
    }

    /**
     * Whether the page was opened and the user's choice for recording the history is the given
     * one.
     */
    public boolean isChoice(boolean enabled) {
        // False before the page is created or once its checkbox is disposed. So for an unopened
        // page, isChoice(true) and isChoice(false) are both false, and the dialog leaves recording
        // as it is.
        return isCreated() && !enableHistoryButton.isDisposed() && enableHistoryButton.getSelection() == enabled;
    }

    @Override
    protected void save() {
        AppSettings settings = AppSettings.getInstance();
        settings.setHistoryAutoClearEnabled(autoClearButton.getSelection());
        settings.prefs().setInt(RETENTION_DAYS, retentionSpinner.getSelection());
        // Stored inverted: a checked box means the size warning is not disabled.
        settings.setHistorySizeWarningDisabled(!sizeWarningButton.getSelection());
    }

    @Override
    protected void loadSettings() {
        AppSettings settings = AppSettings.getInstance();
        // Shows the live recording state from CollectionHistory, not a stored preference.
        enableHistoryButton.setSelection(CollectionHistory.isEnabled());
        autoClearButton.setSelection(settings.isHistoryAutoClearEnabled());
        int days = settings.prefs().getInt(RETENTION_DAYS);
        retentionSpinner.setSelection(days > 0 ? days : DEFAULT_RETENTION_DAYS);
        sizeWarningButton.setSelection(!settings.isHistorySizeWarningDisabled());
        // Last step, so the dependent controls match the loaded recording state.
        setHistoryOptionsEnabled(enableHistoryButton.getSelection());
    }
}
