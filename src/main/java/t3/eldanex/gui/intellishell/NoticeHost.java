/*
 * Interface for a tab's notice area: callers show, hide and test notices by their NoticeKind,
 * listen for clicked notice links and clear the shell output.
 */
package t3.eldanex.gui.intellishell;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.notices.NoticeKind;

/**
 * The part of an IntelliShell tab that shows notices above the shell output (with links such as
 * "restart the shell") and clears the shell.
 */
interface NoticeHost {

    /** Told of the link clicked in a notice: the action after "app-action://". */
    void addLinkListener(Consumer<String> listener);

    Composite getParent();

    /** Shows a notice of the kind; an auto-dismissed notice hides itself after a while. */
    void showNotice(NoticeKind kind, String message, boolean autoDismiss);

    /**
     * Notices are matched by kind, so hideNotice and isNoticeShown act on the notice that
     * showNotice put up with the same NoticeKind.
     */
    void hideNotice(NoticeKind kind);

    boolean isNoticeShown(NoticeKind kind);

    /** Clears the raw shell output. */
    void clearShell();
}
