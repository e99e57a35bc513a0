/*
 * Raises a JSON viewer or editor shell to the top of the stacking order when run.
 */
package t3.utils.docsview;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Brings a child window (JSON viewer or editor) back above the application window after the
 * application window was moved and activated.
 */
class WindowRelocator implements Runnable {

  private final DocumentsViewHost host;
  private final Window window;

  WindowRelocator(DocumentsViewHost host, Window window) {
    this.host = host;
    this.window = window;
  }

  @Override
  public void run() {
    Shell shell = window.getShell();
    // Skips the call when the shell was never created or has closed, or when the documents view
    // itself is disposed.
    if (shell != null && !shell.isDisposed() && !host.isDisposed()) {
      shell.moveAbove(null);
    }
  }
}
