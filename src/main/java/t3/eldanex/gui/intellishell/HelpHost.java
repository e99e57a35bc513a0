/*
 * Lets a help action call showHelp without knowing the view behind it; IntelliShellTab implements
 * it with a dialog.
 */
package t3.eldanex.gui.intellishell;

/**
 * A view that can show its help.
 */
interface HelpHost {
    void showHelp();
}
