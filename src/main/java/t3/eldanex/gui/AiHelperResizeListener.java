/*
 * Resize listener that asks the results panel to recompute and store its sash weights on every
 * resize event.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Stores the sash weights when the collection tab's AI helper pane is resized.
 */
class AiHelperResizeListener extends ControlAdapter {

    final ResultsPanel owner;

    AiHelperResizeListener(ResultsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void controlResized(ControlEvent e) {
        owner.updateLayoutWeights();
    }
}
