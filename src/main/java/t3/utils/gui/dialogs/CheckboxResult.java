/*
 * Mutable holder with public fields that both start at -1 until a caller fills them in.
 */
package t3.utils.gui.dialogs;

/**
 * The answer of a checkbox dialog: the button pressed (-1 when closed) and the chosen option.
 */
public class CheckboxResult {

    public int buttonIndex = -1;
    public int checkboxSelection = -1;
}
