/*
 * Locks the wizard dialog while a finish runs on a BusyPage. A busy flag set around runFinish
 * makes close refuse and forces the back, next and finish buttons off. The flag only changes
 * inside runFinish, and close and updateButtons read it.
 */
package elderex.access.ui;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.wizard.BusyPage;
import t3.utils.gui.wizard.OptionsPanelBase;
import t3.utils.gui.wizard.WizardOptions;
import t3.utils.swt.SwtUtils;

public class BusyWizardDialog extends OptionsPanelBase {
    private boolean busy;

    public BusyWizardDialog(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
    }

    public BusyWizardDialog(Shell parentShell, IWizard newWizard, boolean showButtons) {
        super(parentShell, newWizard, showButtons);
    }

    public BusyWizardDialog(Shell parentShell, IWizard newWizard, WizardOptions options, boolean showButtons) {
        super(parentShell, newWizard, options, showButtons);
    }

    public BusyWizardDialog(Shell parentShell, IWizard newWizard, WizardOptions options, boolean showInfo,
            boolean showMaximize, boolean multipleWindows) {
        super(parentShell, newWizard, options, showInfo, showMaximize, multipleWindows);
    }

    @Override
    public boolean close() {
        // While busy, close returns false and leaves the dialog open.
        if (busy) {
            return false;
        }
        return super.close();
    }

    @Override
    protected void runFinish() {
        if (getCurrentPage() instanceof BusyPage) {
            // The flag is set before updateButtons so that the buttons are already disabled when
            // the finish work starts.
            busy = true;
            updateButtons();
            try {
                super.runFinish();
            } finally {
                busy = false;
                updateButtons();
            }
        } else {
            super.runFinish();
        }
    }

    @Override
    public void updateButtons() {
        super.updateButtons();
        // Each button keeps the state the superclass gave it and is only disabled further while
        // busy. Buttons that fail isNotNull are skipped.
        if (SwtUtils.isNotNull(backButton)) {
            backButton.setEnabled(backButton.getEnabled() && !busy);
        }
        if (SwtUtils.isNotNull(nextButton)) {
            nextButton.setEnabled(nextButton.getEnabled() && !busy);
        }
        if (SwtUtils.isNotNull(finishButton)) {
            finishButton.setEnabled(finishButton.getEnabled() && !busy);
        }
    }

}
