/*
 * Resizable dialog base that runs hook methods in a fixed order. While super.create builds the
 * contents, onContentsCreated runs. Then come loadFormValues, refreshView, refreshViewers and
 * updateButtons. open creates the dialog when it has no live shell and calls onOpen before every
 * showing. validate and setupContents are helpers that subclasses call.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the program's resizable dialogs. After the dialog and its buttons are created it calls
 * the fill-in hooks that subclasses override (loadFormValues, refreshView, refreshViewers,
 * updateButtons, onContentsCreated); onOpen runs just before the dialog is shown.
 */
public abstract class AbstractDialog extends SizedTrayDialog {

    protected AbstractDialog(final Shell parentShell) {
        super(parentShell);
    }

    /**
     * @param helpAvailable whether the dialog shows the help button
     */
    protected AbstractDialog(final Shell parentShell, final boolean helpAvailable) {
        super(parentShell);
        setHelpAvailable(helpAvailable);
    }

    @Override
    protected boolean isResizable() {
        // Always true, so every subclass gets a resizable shell.
        return true;
    }

    @Override
    public void create() {
        // The hooks below run only after super.create has built the shell, the dialog area and the
        // button bar, so they can use widgets and buttons; updateButtons runs last so it sees the
        // loaded values.
        super.create();
        loadFormValues();
        refreshView();
        refreshViewers();
        updateButtons();
    }

    @Override
    protected Control createContents(final Composite parent) {
        final Control contents = super.createContents(parent);
        // This runs inside super.create, so onContentsCreated comes before loadFormValues and the
        // other hooks in create.
        onContentsCreated();
        return contents;
    }

    @Override
    public int open() {
        // A dialog created earlier with a live shell is not rebuilt; a missing or disposed shell
        // is created again, so the hooks in create run again too.
        if (getShell() == null || getShell().isDisposed()) {
            create();
        }
        // Runs on every open, after creation and before the shell becomes visible.
        onOpen();
        return super.open();
    }

    /**
     * Fills the form's fields from the edited object.
     */
    protected void loadFormValues() {
    }

    /**
     * Shows the current model in the dialog's widgets.
     */
    protected void refreshView() {
    }

    /**
     * Gives the dialog's viewers their input again.
     */
    protected void refreshViewers() {
    }

    /**
     * Enables or disables the buttons for the current input.
     */
    protected void updateButtons() {
    }

    /**
     * Runs once the dialog area and the button bar exist.
     */
    protected void onContentsCreated() {
    }

    /**
     * Runs when a subclass has finished building the dialog in create().
     */
    protected void onCreated() {
    }

    /**
     * Runs each time the dialog is about to be shown.
     */
    protected void onOpen() {
    }

    /**
     * Sets the dialog's window title, also on an already created shell.
     */
    protected void setDialogTitle(final String title) {
        // Stores the title for a shell that is created later and also updates a shell that already
        // exists.
        setWindowTitle(title);
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(title);
        }
    }

    /**
     * Lays the created contents out and grows the shell so that they fit.
     */
    protected void setupContents() {
        final Shell shell = getShell();
        if (shell == null || shell.isDisposed()) {
            return;
        }
        shell.layout(true, true);
        // Computes the preferred height for the current width. Example: at 500×300 with a
        // preferred height of 420 the shell becomes 500×420; with a preferred height of 250 it
        // stays 500×300, because this method only grows the shell.
        final org.eclipse.swt.graphics.Point preferred = shell.computeSize(shell.getSize().x, org.eclipse.swt.SWT.DEFAULT);
        if (preferred.y > shell.getSize().y) {
            shell.setSize(shell.getSize().x, preferred.y);
        }
    }

    /**
     * Checks the input and updates the buttons accordingly.
     */
    protected void validate() {
        // Currently the check is only the button update.
        updateButtons();
    }
}
