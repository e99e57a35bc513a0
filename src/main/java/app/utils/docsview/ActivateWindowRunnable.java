/*
 * When run, forces the shell of the given JFace window to become the active, focused shell.
 */
package app.utils.docsview;

import org.eclipse.jface.window.Window;

class ActivateWindowRunnable implements Runnable {

    final Window window;

    final CollectionView view;

    ActivateWindowRunnable(CollectionView view, Window window) {
        this.view = view;
        this.window = window;
    }

    @Override
    public void run() {
        this.window.getShell().forceActive();
    }
}
