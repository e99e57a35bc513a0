/*
 * Lets the main window ask an IntelliShell tab whether its AI helper pane is open, and reach the
 * tab that toggles that pane's layout.
 */
package t3.eldanex.gui.shell;

/**
 * What the main window asks of an open IntelliShell tab about its AI helper: whether the helper is
 * shown, and the tab whose layout shows or hides it.
 */
public interface IntelliShellOptions {

    boolean isAiHelperOpen();

    /** The IntelliShell tab holding the AI helper. */
    AiHelperTab getTab();

    /** A tab with an AI helper pane. */
    interface AiHelperTab {
        /** Shows the AI helper when hidden, hides it when shown. */
        void refreshAiHelperLayout();
    }
}
