/*
 * Immutable snapshot of a shell session after a command, compared by generation, running flag and
 * database name, so a caller can detect a restart, a stop or a switch of database by comparing two
 * snapshots.
 */
package t3.utils.shell.session;

import java.util.Objects;

/**
 * The state of a shell session as seen after a command: whether the command succeeded, whether
 * the shell still runs, the current database, and the start count of the session (a restart makes
 * a new session). Two statuses are equal when the session and database are, so a change of
 * database or a restart shows as a change.
 */
public final class ShellStatus {

    private final boolean success;
    private final boolean running;
    private final String databaseName;
    private final int generation;

    public ShellStatus(boolean success, boolean running, String databaseName, int generation) {
        this.success = success;
        this.running = running;
        this.databaseName = databaseName;
        this.generation = generation;
    }

    /** True when the command ran without an error. */
    public boolean isSuccess() {
        return success;
    }

    public boolean isRunning() {
        return running;
    }

    /** The shell's current database ({@code db}). */
    public String getDatabaseName() {
        return databaseName;
    }

    public int getGeneration() {
        return generation;
    }

    @Override
    public boolean equals(Object o) {
        // The success flag is left out of equals and hashCode, so a failed and a successful
        // command on the same session and database give equal statuses.
        return o instanceof ShellStatus other && other.generation == generation && other.running == running
                && Objects.equals(other.databaseName, databaseName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(generation, running, databaseName);
    }

    @Override
    public String toString() {
        // Reads like 'session 2 on test', or 'session 3 (stopped), failed' when the shell has
        // stopped and the command failed.
        return "session " + generation + (running ? " on " + databaseName : " (stopped)") + (success ? "" : ", failed");
    }
}
