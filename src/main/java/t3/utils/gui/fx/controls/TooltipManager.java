/*
 * Singleton that keeps the one current Tooltip. show hides any previous tooltip before opening a
 * new one at screen coordinates, and a one-off mouse-exit handler on the node hides it again.
 */
package t3.utils.gui.fx.controls;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

/**
 * Shows one tooltip at a time for JavaFX nodes embedded in SWT, at a given screen position; it hides when the
 * mouse leaves the node.
 */
public final class TooltipManager {

    private static final TooltipManager INSTANCE = new TooltipManager();

    private Tooltip current;

    private TooltipManager() {
    }

    public static TooltipManager getInstance() {
        return INSTANCE;
    }

    /** Shows the text next to the node at the screen position (x, y). */
    public void show(Node node, String text, double x, double y) {
        hide();
        if (node.getScene() == null || node.getScene().getWindow() == null) {
            // A node that is not in a shown window gets no tooltip, though the previous one has
            // already been hidden.
            return;
        }
        Tooltip tooltip = new Tooltip(text);
        current = tooltip;
        tooltip.show(node, x, y);
        node.addEventHandler(MouseEvent.MOUSE_EXITED, new javafx.event.EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Removes itself, so each show leaves no handler behind after the first exit. The
                // identity check stops an old node's exit from hiding a newer tooltip.
                node.removeEventHandler(MouseEvent.MOUSE_EXITED, this);
                if (current == tooltip) {
                    hide();
                }
            }
        });
    }

    public void hide() {
        if (current != null) {
            current.hide();
            current = null;
        }
    }
}
