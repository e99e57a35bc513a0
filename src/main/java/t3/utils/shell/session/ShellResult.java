/*
 * Immutable value pairing a command, its printed output and the session status after it; toString
 * yields only the output, so a result prints as plain text.
 */
package t3.utils.shell.session;

/**
 * What the shell printed for one command or script, with the status after it.
 */
public final class ShellResult {

    private final String command;
    private final String text;
    private final ShellStatus status;

    public ShellResult(String command, String text, ShellStatus status) {
        this.command = command;
        // Null output becomes the empty string, so getText and toString never return null.
        this.text = text == null ? "" : text;
        this.status = status;
    }

    /** The command or script that was run. */
    public String getCommand() {
        return command;
    }

    /** The printed output, without the shell's prompts. */
    public String getText() {
        return text;
    }

    public ShellStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return text;
    }
}
