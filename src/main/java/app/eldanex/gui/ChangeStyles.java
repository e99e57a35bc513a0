/*
 * Immutable holder for two JFace stylers, one for the left side and one for the right, read back
 * through getters.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.StyledString.Styler;

/**
 * The stylers of the two sides of a comparison label: the source (left) and the target (right).
 */
final class ChangeStyles {

    private final Styler leftStyle;
    private final Styler rightStyle;

    ChangeStyles(Styler leftStyle, Styler rightStyle) {
        this.leftStyle = leftStyle;
        this.rightStyle = rightStyle;
    }

    Styler getLeftStyle() {
        return leftStyle;
    }

    Styler getRightStyle() {
        return rightStyle;
    }
}
