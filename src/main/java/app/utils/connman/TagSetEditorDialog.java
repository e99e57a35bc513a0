/*
 * Shows a copy of the given tags as editable Name/Value rows in a table, with one reused
 * TableEditor that places a Text over a clicked cell. Add appends a blank row and Remove deletes
 * the selected rows, both only in the table. okPressed reads all rows back and, only if they pass
 * its checks, replaces the tag list, which getTags then copies out; Cancel leaves the list as it
 * was constructed.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

import com.mongodb.Tag;

import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * Edits one read preference tag set: a table of name/value pairs. Rows with an empty name are
 * dropped; names must be unique. {@link #getTags()} gives the tags after OK.
 */
public class TagSetEditorDialog extends AbstractDialog {

    /**
     * Set before open, it titles the shell through configureShell; after that, setShellText
     * retitles the shell directly, and the value also titles the duplicate-name error.
     */
    private String shellText = "Preference Tags";
    private final List<Tag> tags;
    private Table table;

    public TagSetEditorDialog(Shell parent, List<Tag> tags) {
        super(parent);
        setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        // Copies the caller's list, so edits never touch it; null counts as no tags.
        this.tags = new ArrayList<>(tags == null ? List.of() : tags);
    }

    public void setShellText(String text) {
        this.shellText = text;
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setText(text);
        }
    }

    public List<Tag> getTags() {
        return new ArrayList<>(tags);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(shellText);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(GridLayoutBuilder.swtDefaults().numColumns(2).margins(10, 10).spacing(10, 5).create());
        Label label = new Label(area, SWT.NONE);
        label.setText("Tags (click a cell to edit it):");
        label.setLayoutData(GridDataBuilder.swtDefaults().span(2, 1).create());

        table = new Table(area, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // Spanning two rows leaves the second column's two rows free for the Add and Remove
        // buttons beside the table.
        table.setLayoutData(GridDataBuilder.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).span(1, 2).hint(320, 160).create());
        TableColumn nameColumn = new TableColumn(table, SWT.NONE);
        nameColumn.setText("Name");
        nameColumn.setWidth(150);
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        valueColumn.setText("Value");
        valueColumn.setWidth(150);
        for (Tag tag : tags) {
            new TableItem(table, SWT.NONE).setText(new String[] {tag.getName(), tag.getValue()});
        }
        installCellEditor();

        Button add = new Button(area, SWT.PUSH);
        add.setText("&Add");
        add.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        add.addListener(SWT.Selection, e -> {
            TableItem item = new TableItem(table, SWT.NONE);
            // A new row is blank; if its name stays empty, okPressed drops it.
            item.setText(new String[] {"", ""});
            table.setSelection(item);
        });
        Button remove = new Button(area, SWT.PUSH);
        remove.setText("&Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        // Deletes every selected row, since the table allows multiple selection.
        remove.addListener(SWT.Selection, e -> table.remove(table.getSelectionIndices()));
        return area;
    }

    private void installCellEditor() {
        // One editor serves all cells; each setEditor call moves it to the clicked cell.
        TableEditor editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        table.addListener(SWT.MouseDown, event -> {
            // No row under the click, such as a click below the last row, means no editing starts.
            TableItem item = table.getItem(new org.eclipse.swt.graphics.Point(event.x, event.y));
            if (item == null) {
                return;
            }
            for (int column = 0; column < table.getColumnCount(); column++) {
                // Finds the column whose cell contains the click; a click outside every cell
                // starts nothing.
                if (item.getBounds(column).contains(event.x, event.y)) {
                    final int col = column;
                    Text text = new Text(table, SWT.NONE);
                    text.setText(item.getText(col));
                    // Losing focus writes the text back, so clicking elsewhere keeps the edit.
                    text.addListener(SWT.FocusOut, e -> {
                        item.setText(col, text.getText());
                        text.dispose();
                    });
                    // Return writes the text back and Escape drops it; both close the editor.
                    text.addListener(SWT.Traverse, e -> {
                        if (e.detail == SWT.TRAVERSE_RETURN) {
                            item.setText(col, text.getText());
                            text.dispose();
                            // Setting doit to false stops Return and Escape from traversing on to
                            // the dialog, where they would press OK or cancel it.
                            e.doit = false;
                        } else if (e.detail == SWT.TRAVERSE_ESCAPE) {
                            text.dispose();
                            e.doit = false;
                        }
                    });
                    editor.setEditor(text, item, col);
                    text.selectAll();
                    text.setFocus();
                    return;
                }
            }
        });
    }

    @Override
    protected void okPressed() {
        // A cell still being edited commits its text on focus loss, before the rows are read.
        table.forceFocus();
        // Row names are stripped, empty ones are skipped, and the rest are compared exactly; for
        // example, rows (dc, east), (blank, x) and ( dc , west) skip the second row and stop at
        // the third as a duplicate dc.
        List<Tag> result = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            String name = item.getText(0).strip();
            if (name.isEmpty()) {
                continue;
            }
            if (names.contains(name)) {
                MessageDialog.openError(getShell(), shellText, "The tag name '" + name + "' is used twice.");
                // Returning keeps the dialog open and the tag list unchanged so the user can fix
                // the rows.
                return;
            }
            names.add(name);
            result.add(new Tag(name, item.getText(1).strip()));
        }
        // The list is replaced only after every row has passed, before super.okPressed closes the
        // dialog.
        tags.clear();
        tags.addAll(result);
        super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }
}
