package t3.eldanex.gui.shell;

/** TODO */
public class IntelliShellOptions {
}
