/*
 * Adds three update buttons to the base update dialog, in an order that depends on the platform,
 * and wires them with their own listeners after the dialog is created. buttonPressed is left empty
 * so that Dialog's standard button handling does not also act on them. The Update now listener
 * records and logs the choice, starts the update through the UpdateManager and closes with OK.
 */
package t3.utils.gui.update.dialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.Platform;
import t3.utils.online.updates.UpdateManager;

/**
 * Update dialog for an update ready to be installed: "Update now", "Update on next start" and
 * "Remind me later" (id 24). The button the user chose is reported to the log.
 */
public abstract class AbstractRemindableUpdateDialog extends BaseUpdateDialog {

    protected static final int UPDATE_NOW_BUTTON_ID = 21;
    protected static final int UPDATE_NEXT_START_BUTTON_ID = 23;
    protected static final int REMIND_LATER_BUTTON_ID = 24;

    /**
     * Stays "none" until a listener records a choice, so a report made before any choice logs
     * "none".
     */
    private String chosenAction = "none";

    protected AbstractRemindableUpdateDialog(UpdateManager updateManager, String releaseNotesUrl) {
        super(updateManager, releaseNotesUrl);
    }

    @Override
    public void create() {
        // The buttons exist only once super.create has built the button bar, so the listeners must
        // be attached after it.
        super.create();
        getButton(UPDATE_NEXT_START_BUTTON_ID).addSelectionListener(new UpdateNextStartListener(this));
        Button updateNow = getButton(UPDATE_NOW_BUTTON_ID);
        updateNow.addListener(org.eclipse.swt.SWT.Selection, e -> {
            setChosenAction("updateNow");
            reportChosenAction();
            // The choice is logged before the update starts, so it is recorded even if update
            // throws.
            updateManager.update();
            setReturnCode(Window.OK);
            close();
        });
        // Update now gets the focus, and it is also the default button in both orders.
        updateNow.setFocus();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // On Windows the default button comes first; elsewhere the whole order is reversed, so it
        // comes last.
        if (Platform.isWindows()) {
            createButton(parent, UPDATE_NOW_BUTTON_ID, "Update now", true);
            createButton(parent, UPDATE_NEXT_START_BUTTON_ID, "Update on next " + AppRuntime.getName() + " start", false);
            createButton(parent, REMIND_LATER_BUTTON_ID, "Remind me later", false);
        } else {
            createButton(parent, REMIND_LATER_BUTTON_ID, "Remind me later", false);
            createButton(parent, UPDATE_NEXT_START_BUTTON_ID, "Update on next " + AppRuntime.getName() + " start", false);
            createButton(parent, UPDATE_NOW_BUTTON_ID, "Update now", true);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // the buttons have their own listeners
    }

    @Override
    protected String getDialogTitle() {
        return "Update Required";
    }

    @Override
    protected String getDialogMessage() {
        return "An update of " + AppRuntime.getName() + " is ready to be installed. It is required to keep using "
                + AppRuntime.getName() + ".";
    }

    /**
     * Package-private, so listeners in this package can record a choice and report it.
     */
    void setChosenAction(String action) {
        this.chosenAction = action;
    }

    void reportChosenAction() {
        Logger.info("Update dialog: user chose {}", chosenAction);
    }
}
