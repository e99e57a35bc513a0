/*
 * Forwards focus-gained events from the dimming overlay's shell to that overlay's focus action,
 * which TipPopupBase uses to refocus the tip.
 */
package t3.eldanex.gui.overlay;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

class FocusGainedListener extends FocusAdapter {
    final FocusableOverlay owner;

    FocusGainedListener(FocusableOverlay focusableOverlay) {
        this.owner = focusableOverlay;
    }

    @Override
    public void focusGained(FocusEvent e) {
        owner.focusAction.run();
    }
}
