/*
 * Base composite whose updates are marshalled onto the UI thread with SwtUtils.runInUi and skipped
 * when the widget is disposed.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.SwtUtils;

/**
 * Base of the IntelliShell views driven by the shell controller from background threads: their
 * updates are posted to the UI thread and dropped once the view is disposed.
 */
abstract class ViewController extends Composite {

    ViewController(Composite parent, int style) {
        super(parent, style);
    }

    /** Runs the update on the UI thread while the view is alive. */
    void inUi(Runnable update) {
        if (isDisposed()) {
            return;
        }
        SwtUtils.runInUi(this, () -> {
            // Checked again because the view can be disposed between posting and running.
            if (!isDisposed()) {
                update.run();
            }
        });
    }
}
