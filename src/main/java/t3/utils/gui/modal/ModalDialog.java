/*
 * Contract for blocking dialogs: size and location are set before open, which returns its code
 * only once the dialog has closed.
 */
package t3.utils.gui.modal;

/**
 * A dialog that blocks until closed and can be given its size and place before it opens.
 */
public interface ModalDialog {

    /**
     * Opens the dialog and waits until it is closed.
     *
     * @return the return code (Window.OK, Window.CANCEL, ...)
     */
    int open();

    void setSize(int width, int height);

    void setLocation(int x, int y);
}
