/*
 * A static helper that builds styled labels for tree nodes.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.StyledString;

/**
 * Names of tree nodes for labels: the name, followed by where it sits in the tree in the grey
 * qualifier style.
 */
public final class FieldNames {

    private FieldNames() {
    }

    /** The name with its path ("connection/database/Collections") as a grey qualifier. */
    public static StyledString qualify(String name, String path) {
        StyledString label = new StyledString(name == null ? "" : name);
        if (path != null && !path.isEmpty()) {
            // E.g. qualify("orders", "local/shop/Collections") gives "orders
            // (local/shop/Collections)" with the part in brackets in grey. A null name gives an
            // empty label, and a null or empty path adds nothing.
            label.append(" (" + path + ")", StyledString.QUALIFIER_STYLER);
        }
        return label;
    }
}
