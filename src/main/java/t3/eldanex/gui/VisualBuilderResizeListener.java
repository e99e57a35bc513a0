/*
 * Forwards every resize of the control it is added to into the owning results panel, which then
 * recomputes and stores its layout weights.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Stores the sash weights when the collection tab's visual query builder is resized.
 */
class VisualBuilderResizeListener extends ControlAdapter {

    final ResultsPanel owner;

    VisualBuilderResizeListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void controlResized(ControlEvent e) {
        owner.updateLayoutWeights();
    }
}
