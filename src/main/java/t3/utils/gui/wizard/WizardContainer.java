package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizardContainer;

/**
 * The program's wizard dialogs as their pages see them: a container that can show any page.
 */
public interface WizardContainer extends IWizardContainer {
}
