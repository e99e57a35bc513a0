/*
 * Holds the shell session that the stop and clear-history listeners both act on, so that they
 * share one controller.
 */
package t3.eldanex.gui.intellishell;

/**
 * Gives the tool bar's session actions (stop the running command, clear the history) their shell
 * session.
 */
class ContextItem {

    final ShellController session;

    ContextItem(ShellController session) {
        this.session = session;
    }
}
