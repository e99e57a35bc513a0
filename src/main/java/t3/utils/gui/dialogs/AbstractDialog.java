package t3.utils.gui.dialogs;

public abstract class AbstractDialog {
}
