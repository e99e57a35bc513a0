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
 * "Move Down" of the read preference tags list: moves each selected tag set one place down,
 * keeping the selection (the order is the order the driver tries them in).
 */
class TagMoveDownListener extends SelectionAdapter {
    final ConnectionDialog dialog;
    final ListViewer tagsViewer;
    final List<TagSet> dataList;

    TagMoveDownListener(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList) {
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
        indexes.sort(Collections.reverseOrder());
        // A block already at the bottom stays; the others each swap with the entry below them.
        int ceiling = dataList.size() - 1;
        for (int index : indexes) {
            if (index >= 0 && index < ceiling) {
                Collections.swap(dataList, index, index + 1);
            } else {
                ceiling = index - 1;
            }
        }
        tagsViewer.refresh();
        tagsViewer.setSelection(new StructuredSelection(selection.toList()));
    }
}
