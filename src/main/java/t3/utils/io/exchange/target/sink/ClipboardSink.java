package t3.utils.io.exchange.target.sink;

import org.eclipse.swt.widgets.Shell;

import app.utils.Clipboard2;

/**
 * Puts exported text on the system clipboard (on the shell's UI thread).
 */
public class ClipboardSink {

    private final Shell shell;

    public ClipboardSink(Shell shell) {
        this.shell = shell;
    }

    /** Copies the text; waits until it is on the clipboard. */
    public void accept(String text) {
        if (shell.isDisposed()) {
            return;
        }
        shell.getDisplay().syncExec(() -> Clipboard2.copyText(text));
    }
}
