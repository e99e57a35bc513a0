package t3.utils.gui.dialogs;

public class ShellProvider {
}
