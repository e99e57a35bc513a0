/*
 * Handles two settings: a news toggle saved as a flag, and a count of remembered dialog answers
 * with a button that clears them. Clearing takes effect at once, while the toggle is only written
 * by save. loadSettings runs at the end of createControl and sets both the toggle and the count.
 */
package t3.utils.gui.auth.prefs;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.notifications.push.PushNotifications;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for notifications: whether news and announcements are shown, and resetting the
 * answers remembered by "Remember my decision" dialogs so that they ask again.
 */
public class NotificationsPage extends BasePage {

    private OptionToggle newsToggle;
    private Label rememberedLabel;

    public NotificationsPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        // Two columns, so the count label and the "Ask again" button share one row.
        createContentArea(parent, 2);

        newsToggle = new OptionToggle(this, contentArea, "Show news and announcements");

        addSearchable(() -> {
            rememberedLabel = new Label(contentArea, SWT.WRAP);
            rememberedLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            return new Pair<>("Remembered dialog answers", rememberedLabel);
        });
        Button reset = new Button(contentArea, SWT.PUSH);
        reset.setText("Ask again");
        reset.addListener(SWT.Selection, e -> {
            // Takes effect immediately, without waiting for OK; the label is refreshed to show
            // zero before the confirmation appears.
            AppSettings.getInstance().getDialogChoices().clear();
            showRememberedCount();
            MessageDialogs.showInfoMessage(contentArea.getShell(), "Notifications",
                    "All dialogs will ask again instead of using a remembered answer.");
        });
        finishContentArea();
        loadSettings();
    }

    private void showRememberedCount() {
        int count = AppSettings.getInstance().getDialogChoices().size();
        rememberedLabel.setText("Remembered dialog answers: " + count);
        // updateContentArea follows the new text, so the label's new length is laid out.
        updateContentArea();
    }

    @Override
    protected void save() {
        AppSettings.getInstance().prefs().setFlag(PushNotifications.ENABLED, newsToggle.isSelected());
    }

    @Override
    protected void loadSettings() {
        // With no stored flag, news is shown by default.
        newsToggle.setSelected(AppSettings.getInstance().prefs().getFlag(PushNotifications.ENABLED, true));
        showRememberedCount();
    }
}
