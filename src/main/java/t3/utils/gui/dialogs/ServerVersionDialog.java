package t3.utils.gui.dialogs;

/** TODO */
public class ServerVersionDialog {
}
