/*
 * An immutable pair of a task name and a silent flag, both fixed at construction.
 */
package t3.eldanex.gui.intellishell;

/**
 * How a shell start runs: its name for the progress report, and whether it runs silently (a
 * restart in the background shows no loading indicator over the output).
 */
public class ShellTaskOptions {

    private final String name;
    private final boolean silent;

    public ShellTaskOptions(String name, boolean silent) {
        this.name = name;
        this.silent = silent;
    }

    public String getName() {
        return name;
    }

    public boolean isSilent() {
        return silent;
    }
}
