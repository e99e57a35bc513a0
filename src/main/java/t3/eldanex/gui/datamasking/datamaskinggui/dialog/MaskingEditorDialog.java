/*
 * Lets the user edit a working list of FieldMask entries seeded from the unit and commit it as one
 * change. The constructor copies the unit's masked fields into that list. Add and Remove change
 * only the list and redraw the table, whose rows follow the list's order. OK compares the list
 * with the unit's current masks and runs a FieldMaskingAction only when they differ. Cancel and
 * the window's close button set the flag that getMaskingConfig reads afterwards.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMask;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMaskingAction;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;

/**
 * Edits the masked fields of a data masking unit: a list of field paths, each with how its values
 * are masked. OK makes the edited list the unit's masking (one undoable change).
 */
public class MaskingEditorDialog extends Dialog {

    private final TabState unit;
    /**
     * The working list. The unit itself is not changed until OK.
     */
    private final List<FieldMask> edited = new ArrayList<>();
    /**
     * Set only by Cancel or the window's close button. It stays false while the dialog is open and
     * after OK.
     */
    private boolean cancelled;
    private Table table;
    private Text pathText;
    private Combo methodCombo;
    private Text valueText;

    public MaskingEditorDialog(Shell parent, TabState unit) {
        super(parent);
        this.unit = unit;
        for (Object mask : unit.getMaskedFieldList()) {
            // Each entry is cast, so an entry of another type throws ClassCastException when the
            // dialog is constructed.
            edited.add((FieldMask) mask);
        }
        // Added to the style before the shell exists, so the editor opens resizable.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public TabState getUnit() {
        return unit;
    }

    /**
     * The masked fields as edited in the dialog; empty after the dialog was cancelled.
     */
    public Optional<List> getMaskingConfig() {
        // Returns a new ArrayList on each call, so a caller changing it doesn't change the
        // dialog's list.
        return cancelled ? Optional.empty() : Optional.of(new ArrayList<>(edited));
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Field Masking");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(1, false));
        Label intro = new Label(area, SWT.WRAP);
        intro.setText("Fields listed here are masked in the imported documents. Use dots for embedded "
                + "fields, e.g. address.street.");
        intro.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        GridData tableData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableData.heightHint = 200;
        tableData.widthHint = 480;
        table.setLayoutData(tableData);
        for (String title : new String[] {"Field", "Masking", "Value"}) {
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText(title);
            column.setWidth(160);
        }

        Composite row = new Composite(area, SWT.NONE);
        row.setLayout(new GridLayout(5, false));
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        pathText = new Text(row, SWT.BORDER);
        pathText.setMessage("field.path");
        pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        methodCombo = new Combo(row, SWT.READ_ONLY);
        // Items are added in Method.values() order, so a combo index equals the method's ordinal.
        // Selecting REDACT by ordinal and addMask's index lookup both rely on this.
        for (FieldMask.Method method : FieldMask.Method.values()) {
            methodCombo.add(method.toString());
        }
        methodCombo.select(FieldMask.Method.REDACT.ordinal());
        valueText = new Text(row, SWT.BORDER);
        valueText.setMessage("fixed value");
        valueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Button add = new Button(row, SWT.PUSH);
        add.setText("Add");
        add.addListener(SWT.Selection, e -> addMask());
        Button remove = new Button(row, SWT.PUSH);
        remove.setText("Remove");
        remove.addListener(SWT.Selection, e -> removeSelected());
        refreshTable();
        return area;
    }

    /** Adds the field typed in the row below the table; an existing mask of the field is replaced. */
    void addMask() {
        String path = pathText.getText().trim();
        if (path.isEmpty()) {
            return;
        }
        // getSelectionIndex is -1 when nothing is selected; Math.max turns that into 0, the first
        // method.
        FieldMask.Method method = FieldMask.Method.values()[Math.max(0, methodCombo.getSelectionIndex())];
        // Replacing means removing and appending, so the field moves to the bottom. Example: with
        // masks a, b, c, adding b again gives a, c, b.
        edited.removeIf(mask -> mask.getPath().equals(path));
        // The value text is stored whatever the method is, even though the table shows it only for
        // FIXED.
        edited.add(new FieldMask(path, method, valueText.getText()));
        // Only the path is cleared; the method and value stay for the next Add.
        pathText.setText("");
        refreshTable();
    }

    void removeSelected() {
        int[] indices = table.getSelectionIndices();
        // Removing from the highest index down keeps the lower indices pointing at the same masks.
        // Example: for rows 1 and 3, row 3 is removed first, then row 1.
        for (int i = indices.length - 1; i >= 0; i--) {
            edited.remove(indices[i]);
        }
        refreshTable();
    }

    private void refreshTable() {
        table.removeAll();
        for (FieldMask mask : edited) {
            TableItem item = new TableItem(table, SWT.NONE);
            // The value column shows text only for FIXED with a non-null value, and is blank
            // otherwise.
            item.setText(new String[] {mask.getPath(), mask.getMethod().toString(),
                    mask.getMethod() == FieldMask.Method.FIXED && mask.getValue() != null ? mask.getValue() : ""});
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // The OK button is labelled Apply and is the default button; the cancel button keeps the
        // standard label.
        createButton(parent, IDialogConstants.OK_ID, "Apply", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        List<FieldMask> before = new ArrayList<>();
        for (Object mask : unit.getMaskedFieldList()) {
            before.add((FieldMask) mask);
        }
        // Compared element by element with List.equals, so order counts. Reordering alone counts
        // as a change, and an unchanged list runs no action.
        if (!before.equals(edited)) {
            // The action gets a fresh list of the unit's masks as before and the dialog's own
            // edited list as after.
            new FieldMaskingAction(unit, before, edited).execute();
        }
        // Called last, so the dialog closes only after the change has run.
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        cancelled = true;
        super.cancelPressed();
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window from its title bar counts as cancelling, so getMaskingConfig returns
        // empty.
        cancelled = true;
        super.handleShellCloseEvent();
    }
}
