/*
 * Opens a TagSetEditorDialog on an empty tag list and, on OK with at least one tag, appends a
 * TagSet built from those tags to the shared dataList, then refreshes the viewer and selects the
 * new set.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import com.mongodb.TagSet;

/**
 * "Add..." of the read preference tags: asks for a tag set and appends it unless an equal one is
 * listed already.
 */
class TagAddListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final List<TagSet> dataList;
    final ListViewer tagsViewer;

    TagAddListener(ConnectionDialog dialog, List<TagSet> dataList, ListViewer tagsViewer) {
        this.dialog = dialog;
        this.dataList = dataList;
        this.tagsViewer = tagsViewer;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        TagSetEditorDialog editor = new TagSetEditorDialog(dialog.getShell(), new ArrayList<>());
        editor.setShellText("Add Preference Tags");
        // Cancel, or an OK where every name is blank, adds nothing.
        if (editor.open() != Window.OK || editor.getTags().isEmpty()) {
            return;
        }
        TagSet tagSet = new TagSet(editor.getTags());
        // TagSet equality decides duplicates; an equal set that is already listed is silently
        // skipped and the selection is left unchanged.
        if (!dataList.contains(tagSet)) {
            dataList.add(tagSet);
            tagsViewer.refresh();
            tagsViewer.setSelection(new StructuredSelection(tagSet));
        }
    }
}
