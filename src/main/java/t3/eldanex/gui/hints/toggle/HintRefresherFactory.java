/*
 * Builds a Runnable that rewrites a toggle link's text from the current state each time it runs.
 */
package t3.eldanex.gui.hints.toggle;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Link;

/**
 * Makes the refresher of a hint bar's on/off link: run it after the setting changed and the link
 * offers the opposite of the current state.
 */
public final class HintRefresherFactory {

    private HintRefresherFactory() {
    }

    /** @param enabled tells whether the hinted help is on now */
    public static Runnable create(Link toggle, BooleanSupplier enabled) {
        return () -> {
            // A null or disposed link makes the runnable do nothing, so it can be run after the
            // bar is gone.
            if (toggle == null || toggle.isDisposed()) {
                return;
            }
            toggle.setText(enabled.getAsBoolean() ? "(<a>turn off</a>)" : "(<a>turn on</a>)");
            // Lays out the link's parent again because the two texts differ in width.
            toggle.getParent().layout(true);
        };
    }
}
