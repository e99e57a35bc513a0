/*
 * Wizard dialog that asks the current page before moving. Next checks canLeave and then
 * submitActivationCode on a BaseWizardPage, or canProceed on a BasePage; Back checks canLeave
 * only. Any false answer keeps the dialog on the page, and getButton is made public so pages and
 * helpers can reach the dialog's buttons.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog whose pages may hold their page back: a {@link BaseWizardPage} is asked before
 * Back or Next leaves it ({@link BaseWizardPage#canLeave()}) and before Next moves on
 * ({@link BaseWizardPage#submitActivationCode()}); a {@link BasePage} is asked before Next moves on
 * ({@link BasePage#canProceed()}). Its buttons are open to the pages.
 */
public class ThemedWizardDialog extends WizardDialog {

    public ThemedWizardDialog(Shell parentShell, IWizard wizard) {
        super(parentShell, wizard);
    }

    @Override
    public Button getButton(int id) {
        return super.getButton(id);
    }

    @Override
    protected void nextPressed() {
        IWizardPage page = getCurrentPage();
        // The || short-circuits, so submitActivationCode is not called when canLeave already says
        // no.
        if (page instanceof BaseWizardPage base && (!base.canLeave() || !base.submitActivationCode())) {
            return;
        }
        // BasePage and BaseWizardPage extend WizardPage separately, so a page matches at most one
        // of the two checks.
        if (page instanceof BasePage base && !base.canProceed()) {
            return;
        }
        super.nextPressed();
    }

    @Override
    protected void backPressed() {
        IWizardPage page = getCurrentPage();
        if (page instanceof BaseWizardPage base && !base.canLeave()) {
            return;
        }
        super.backPressed();
    }
}
