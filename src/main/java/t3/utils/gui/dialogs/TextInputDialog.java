package t3.utils.gui.dialogs;

/** TODO saved-queries */
public class TextInputDialog {
}
