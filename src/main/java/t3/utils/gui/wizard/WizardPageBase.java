package t3.utils.gui.wizard;

public abstract class WizardPageBase {
}
