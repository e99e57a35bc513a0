package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;

/**
 * Calls the controller's resizeShell on every resize of the observed control.
 */
class ResizeListener extends ControlAdapter {

	final FeatureTourPopup controller;

	ResizeListener(FeatureTourPopup controller) {
		this.controller = controller;
	}

	@Override
	public void controlResized(ControlEvent e) {
		controller.resizeShell();
	}
}
