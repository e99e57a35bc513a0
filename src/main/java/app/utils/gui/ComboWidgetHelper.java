/*
 * Exposes the SWT Combo inside an EnumComboBox, so callers can reach widget operations that the
 * composite does not wrap.
 */
package app.utils.gui;

import org.eclipse.swt.widgets.Combo;

/**
 * Access to the plain SWT widgets inside the program's composite widgets.
 */
public final class ComboWidgetHelper {

    private ComboWidgetHelper() {
    }

    /** The SWT combo of an enum combo box. */
    public static Combo getCombo(EnumComboBox<?> comboBox) {
        return comboBox.getCombo();
    }
}
