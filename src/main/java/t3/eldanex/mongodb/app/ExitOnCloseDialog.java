/*
 * Options dialog whose close first asks the wizard for exit confirmation: confirming terminates
 * the whole JVM with status 0, refusing keeps the dialog open.
 */
package t3.eldanex.mongodb.app;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.activation.ActivationWizard;
import t3.utils.gui.wizard.OptionsPanelBase;
import t3.utils.gui.wizard.PanelConfig;

class ExitOnCloseDialog extends OptionsPanelBase {
    final ActivationWizard appState;

    ExitOnCloseDialog(Shell shell, IWizard wizard, PanelConfig config, boolean resizable, boolean maximized, boolean centred, ActivationWizard appState2) {
        super(shell, wizard, config, resizable, maximized, centred);
        this.appState = appState2;
    }

    @Override
    public boolean close() {
        if (appState.confirmExit()) {
            System.exit(0);
        } else {
            return false;
        }
        // Not reached after a successful System.exit, which does not return.
        return super.close();
    }
}
