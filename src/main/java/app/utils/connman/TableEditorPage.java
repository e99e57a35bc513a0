package app.utils.connman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import com.mongodb.TagSet;

/**
 * "Move Up" of the read preference tags list: moves each selected tag set one place up, keeping
 * the selection.
 */
class TableEditorPage extends SelectionAdapter {
    final ConnectionDialog dialog;
    final ListViewer tagsViewer;
    final List<TagSet> dataList;

    TableEditorPage(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList) {
        this.dialog = dialog;
        this.tagsViewer = tagsViewer;
        this.dataList = dataList;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        final IStructuredSelection selection = tagsViewer.getStructuredSelection();
        if (selection.isEmpty()) {
            return;
        }
        final List<Integer> indexes = new ArrayList<>();
        for (Object item : selection.toList()) {
            indexes.add(dataList.indexOf(item));
        }
        Collections.sort(indexes);
        // A block already at the top stays; the others each swap with the entry above them.
        int floor = 0;
        for (int index : indexes) {
            if (index > floor) {
                Collections.swap(dataList, index, index - 1);
            } else {
                floor = index + 1;
            }
        }
        tagsViewer.refresh();
        tagsViewer.setSelection(new StructuredSelection(selection.toList()));
    }
}
