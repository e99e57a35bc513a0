/*
 * Holds a shell, an error title and message, and the cause, and shows them in an error dialog when
 * run.
 */
package t3.utils.docsview;

import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.Dialogs;

/**
 * Shows an error dialog; queued on the display by background work.
 */
class ErrorDialogRunnable implements Runnable {

  private final Shell shell;
  private final ErrorText text;
  private final Throwable error;

  ErrorDialogRunnable(Shell shell, ErrorText text, Throwable error) {
    this.shell = shell;
    this.text = text;
    this.error = error;
  }

  @Override
  public void run() {
    // The shell can be closed before the queued run happens; the error is then dropped instead of
    // opening a dialog.
    if (!shell.isDisposed()) {
      Dialogs.showError(shell, text.title(), text.message(), error);
    }
  }
}
