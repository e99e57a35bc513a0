/*
 * Tracks which SWT shell is active from shell events: activation records the event's shell, and
 * closing or deactivating that same shell clears it, so getActiveShell returns null while no
 * tracked shell is active.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

/**
 * ShellListener that keeps track of the current active shell of the application
 *
 */
public class ActiveShellTracker implements ShellListener {

    /**
     * Null until the first activation, and again after the recorded shell closes or deactivates.
     */
    private Shell activeShell;

    @Override
    public void shellActivated(ShellEvent shellEvent) {
        Logger.debug("widget: " + shellEvent.widget);
        if(shellEvent.widget instanceof Shell){
            activeShell = (Shell)shellEvent.widget;
        }
    }

    @Override
    public void shellClosed(ShellEvent shellEvent) {
        Logger.debug("widget: " + shellEvent.widget);
        // Compares by identity, so closing some other shell leaves the recorded one in place.
        if(shellEvent.widget == activeShell) {
            activeShell = null;
        }
    }

    @Override
    public void shellDeactivated(ShellEvent shellEvent) {
        Logger.debug("widget: " + shellEvent.widget);
        if(shellEvent.widget == activeShell){
            activeShell = null;
        }
    }

    @Override
    public void shellDeiconified(ShellEvent shellEvent) {
    }

    @Override
    public void shellIconified(ShellEvent shellEvent) {
    }

    public Shell getActiveShell() {
        return activeShell;
    }
}
