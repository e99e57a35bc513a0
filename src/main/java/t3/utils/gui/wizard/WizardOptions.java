package t3.utils.gui.wizard;

/**
 * Options a wizard dialog is opened with; the dialogs of the program take their size and style from
 * their other arguments, so none are defined yet.
 */
public class WizardOptions {
}
