/*
 * Turns the global AI helper's user actions into calls on the parts given in ActionHandlerArgs.
 * The side dialog is fetched from its supplier on every call, because it may not exist yet or may
 * have been closed. Each action checks for null and skips the dialog when there is none.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.KeyEvent;

/**
 * The global AI helper's actions: toggling the context picker, applying a context change, keys typed in the
 * question while the picker is open, and sending.
 */
final class ActionHandler {
    private final ActionHandlerArgs args;

    ActionHandler(ActionHandlerArgs args) {
        this.args = args;
    }

    /** The context toggle: opens or closes the picker. */
    void performAction() {
        SideDialog dialog = args.sideDialog().get();
        if (dialog != null) {
            dialog.toggle();
        }
    }

    /** The attached context changed. */
    void applyFilter() {
        // The order matters: the panel is synced to the new context first, and the history is
        // invalidated before the review prompt shows and a refresh is scheduled.
        args.chatPanelController().syncPanel();
        args.conversationHistory().invalidate();
        args.showReviewPrompt().run();
        args.scheduleRefresh().run();
    }

    /** A key typed in the question: TRUE when the open picker took it. */
    Boolean handleKey(Object event) {
        SideDialog dialog = args.sideDialog().get();
        // False rather than null when the event is not a KeyEvent or no picker is open, so the key
        // goes on to the input.
        return event instanceof KeyEvent key && dialog != null && dialog.handleKey(key);
    }

    /** Sends the question, closing the picker first. */
    void submit() {
        SideDialog dialog = args.sideDialog().get();
        if (dialog != null) {
            dialog.close();
        }
        // Runs even when no picker was open.
        args.persistAndReset().run();
    }
}
