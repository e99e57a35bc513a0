/*
 * Implemented by the raw output side and called by ShellController as the session changes state;
 * the controller checks it for null before the notifications.
 */
package t3.eldanex.gui.intellishell;

import java.util.List;

/**
 * What the shell controller tells the raw shell output view about the shell session.
 */
public interface ShellCallbacks {

    /** Empties the output. */
    void resetOutputView();

    /** Hides the notices before the shell restarts. */
    void resetNoticesOnRestart();

    /** The shell has started and is ready. */
    void onShellStarted();

    /** Warns that a replica set reached through an SSH tunnel is only partly supported. */
    void showSshReplicaWarning();

    /** The shell could not connect. */
    void onShellConnectFailed();

    /** The shell process ended by itself. */
    void onShellTerminated();

    /** The shell was stopped (by the user or a restart). */
    void onShellStopped();

    /** Output of commands the user ran (ShellResult items). */
    void onResults(List results);

    /**
     * Gives the controller the view that it appends error text to directly.
     */
    ShellOutputView getOutputView();
}
