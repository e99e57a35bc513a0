/*
 * Turns a mouse release on the tour popup's action strip into a step change or the learn-more
 * action. It hit-tests against the button positions the popup stored at its last paint: Back and
 * action on middle steps, otherwise action and, on the last step, the link.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ActionMouseListener extends MouseAdapter {

	final FeatureTourPopup dialog;
	
	ActionMouseListener(FeatureTourPopup dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
		if (dialog.canGoBack()) {
			if (e.x <= dialog.backWidth) {
				dialog.previousStep();
				return;
			} else if (e.x >= dialog.actionX && e.x <= dialog.actionX + dialog.actionWidth) {
				dialog.nextStep();
				return;
			}
		} else {
			if (e.x < dialog.actionWidth) {
				dialog.nextStep();
				return;
			} else if (dialog.isOnLastStep() && e.x > dialog.learnMoreX && e.x < dialog.learnMoreX + dialog.learnMoreWidth) {
				dialog.learnMoreAction.run();
			}
		}
	}
	
}
