/*
 * Shows a wrapping message above a one-column table of the users list, in a resizable shell with
 * the given title. The list is bound to the table once, in createDialogArea, so a subclass must
 * fill or replace users before the dialog opens; later changes are not shown. Rows are labelled by
 * BookmarkLabelProvider and mouse events go to DoubleClickOkListener, each given this dialog.
 */
package t3.eldanex.gui.users;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.query.role.DbUser;

/**
 * A dialog showing a message above a list of users ("name @ database"); a double-click on a user
 * is the same as OK.
 */
class ButtonDialog extends Dialog {

    private final String title;
    private final String message;
    /**
     * Starts empty; ConfirmInsertDialog replaces the reference rather than adding to the list.
     */
    protected List<DbUser> users = new ArrayList<>();

    ButtonDialog(Shell parent, String title, String message) {
        super(parent);
        this.title = title;
        this.message = message;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label label = new Label(area, SWT.WRAP);
        label.setText(message);
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        TableViewer viewer = new TableViewer(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Hints ask for a table of 380 by 200; the resizable shell lets the user grow it.
        data.heightHint = 200;
        data.widthHint = 380;
        viewer.getTable().setLayoutData(data);
        TableViewerColumn column = new TableViewerColumn(viewer, SWT.LEFT);
        column.getColumn().setWidth(360);
        column.setLabelProvider(new BookmarkLabelProvider(this));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(users);
        viewer.getTable().addMouseListener(new DoubleClickOkListener(this));
        return area;
    }

    @Override
    protected void okPressed() {
        // Declared again here so that classes in this package can call it, since a protected
        // member is accessible inside the package that declares it.
        super.okPressed();
    }
}
