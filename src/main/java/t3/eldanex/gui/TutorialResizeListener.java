/*
 * Keeps the collection tutorial overlay in step with a control: moving the control refreshes the
 * shared tutorial instance with false, and resizing it refreshes with true.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;

import t3.eldanex.gui.overlay.CollectionTutorial;

class TutorialResizeListener implements ControlListener {
    final CollectionViewer collectionViewer;

    TutorialResizeListener(CollectionViewer collectionViewer) {
        this.collectionViewer = collectionViewer;
    }

    @Override
    public void controlMoved(ControlEvent event) {
        CollectionTutorial.getInstance().refresh(false);
    }

    @Override
    public void controlResized(ControlEvent event) {
        CollectionTutorial.getInstance().refresh(true);
    }
}
