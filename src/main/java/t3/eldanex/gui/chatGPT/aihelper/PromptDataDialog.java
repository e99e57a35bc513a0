/*
 * Shows the collections of the prompt data as a checkable tree, with each collection's fields as
 * children, and writes every checkbox change straight into the matching entry or field. The
 * Preview button sends the data to the preview callback without closing the dialog. OK installs
 * the result object into the owner's prompt state and closes; Cancel leaves the owner untouched.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.chatGPT.model.PromptData;
import t3.eldanex.gui.chatGPT.model.PromptDataEntry;
import t3.utils.swt.GridDataBuilder;

/**
 * Lets the user choose what the AI helper tells the AI service: which scanned collections and which of their
 * fields go into the prompt. Works on a copy of the prompt data; OK hands the copy to the helper, "Preview" shows
 * the prompt that would be sent.
 */
class PromptDataDialog extends Dialog {
    /**
     * CLIENT_ID plus one keeps this id apart from JFace's own button ids, such as OK and Cancel.
     */
    static final int PREVIEW_ID = IDialogConstants.CLIENT_ID + 1;

    private final AiHelpComposite owner;
    private final PromptData data;
    private final Consumer<PromptData> preview;
    private final PromptData result;

    PromptDataDialog(AiHelpComposite owner, Shell parent, PromptData data, Consumer<PromptData> preview, PromptData result) {
        super(parent);
        this.owner = owner;
        this.data = data;
        this.preview = preview;
        this.result = result;
        // Adds SWT.RESIZE to JFace's default style so the tree can be enlarged.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Review prompt data");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Label note = new Label(area, SWT.WRAP);
        note.setText("Checked collections and fields are described to the AI service with your question. "
                + "No documents are sent.");
        // The width hint makes the note wrap at about the tree's width instead of stretching the
        // dialog.
        note.setLayoutData(GridDataBuilder.create().grab(true, false).hint(460, -1).build());
        Tree tree = new Tree(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        tree.setLayoutData(GridDataBuilder.create().grab(true, true).hint(460, 360).build());
        for (PromptDataEntry entry : data.getEntries()) {
            TreeItem collection = new TreeItem(tree, SWT.NONE);
            collection.setText(entry.getKey().getLabel());
            collection.setData(entry);
            // The initial checks mirror each entry's selected flag and each field's included flag.
            collection.setChecked(entry.isSelected());
            for (PromptDataEntry.Field field : entry.getFields()) {
                TreeItem item = new TreeItem(collection, SWT.NONE);
                item.setText(field.getPath() + "  (" + field.getType() + ")");
                item.setData(field);
                item.setChecked(field.isIncluded());
            }
            // Expanded so that every field is visible without clicking.
            collection.setExpanded(true);
        }
        tree.addListener(SWT.Selection, e -> {
            // Only checkbox clicks matter; plain row selection also fires SWT.Selection and is
            // ignored here.
            if (e.detail != SWT.CHECK || !(e.item instanceof TreeItem item)) {
                return;
            }
            // Checking or unchecking a collection cascades to all its fields, both their
            // checkboxes and their included flags. Checking a single field does not change its
            // collection's flag.
            if (item.getData() instanceof PromptDataEntry entry) {
                entry.setSelected(item.getChecked());
                for (TreeItem child : item.getItems()) {
                    child.setChecked(item.getChecked());
                    ((PromptDataEntry.Field) child.getData()).setIncluded(item.getChecked());
                }
            } else if (item.getData() instanceof PromptDataEntry.Field field) {
                field.setIncluded(item.getChecked());
            }
        });
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, PREVIEW_ID, "Preview prompt", false);
        // Preview is created first, so it sits before OK and Cancel in the button bar.
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == PREVIEW_ID) {
            // Returning here keeps the dialog open; only the other buttons reach the default
            // handling.
            preview.accept(data);
            return;
        }
        super.buttonPressed(buttonId);
    }

    /** OK: the helper uses the edited prompt data from now on. */
    @Override
    protected void okPressed() {
        // Replaces the owner's prompt data and its entry list, overwrites the scanned sources for
        // these keys, and marks the data as current before the dialog closes. Scanned sources for
        // other keys stay as they are.
        owner.promptData = result;
        owner.promptDataList.clear();
        owner.promptDataList.addAll(result.getEntries());
        owner.promptDataStale = false;
        for (PromptDataEntry entry : result.getEntries()) {
            owner.scannedSources.put(entry.getKey(), entry);
        }
        super.okPressed();
    }
}
