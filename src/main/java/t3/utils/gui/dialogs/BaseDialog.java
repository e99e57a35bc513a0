package t3.utils.gui.dialogs;

/** SKEL-IMPORT */
public class BaseDialog {
}
