/*
 * Wizard base whose performFinish simply accepts, so the dialog closes on Finish, and whose
 * getFinishLabel gives the dialog's finish button its text.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Base of the program's wizards; it lets a wizard name its finish button.
 */
public abstract class WizardPageBase extends Wizard {

    /**
     * The label of the wizard dialog's finish button.
     */
    public boolean performFinish() {
        // Wizards whose callers read the result from them afterwards have nothing more to do.
        return true;
    }

    public String getFinishLabel() {
        // The ampersand marks the following letter as the button's keyboard mnemonic.
        return "&Finish";
    }

    /**
     * Adds a page to the wizard (after the pages added before it).
     */
    public void addWizardPage(IWizardPage page) {
        addPage(page);
    }
}
