/*
 * Placement choices for showAt and positionAt; NONE marks centered, untargeted steps.
 */
package t3.eldanex.gui.overlay;

public enum Anchor {
    NONE,
    TOP,
    TOP_RIGHT,
    BOTTOM,
    BOTTOM_RIGHT
}
