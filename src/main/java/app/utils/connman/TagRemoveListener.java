/*
 * Removes the selected tag sets from the shared dataList and refreshes the viewer; an empty
 * selection does nothing.
 */
package app.utils.connman;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import com.mongodb.TagSet;

/**
 * "Remove" of the read preference tags: drops the selected tag sets.
 */
class TagRemoveListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final ListViewer tagsViewer;
    final List<TagSet> dataList;

    TagRemoveListener(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList) {
        this.dialog = dialog;
        this.tagsViewer = tagsViewer;
        this.dataList = dataList;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        IStructuredSelection selection = tagsViewer.getStructuredSelection();
        if (selection.isEmpty()) {
            return;
        }
        // removeAll matches by equals and drops every equal element, so duplicates of a selected
        // tag set are removed too.
        dataList.removeAll(selection.toList());
        tagsViewer.refresh();
    }
}
