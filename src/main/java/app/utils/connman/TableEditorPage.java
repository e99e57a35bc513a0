/*
 * Moves the selected tag sets of the shared dataList one step up, or one step down when down is
 * true, then refreshes the viewer and reselects the same objects.
 */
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
 * "Move Up" (and, made for moving down, "Move Down") of the read preference tags list: moves each
 * selected tag set one place up or down, keeping the selection.
 */
class TableEditorPage extends SelectionAdapter {
    final ConnectionDialog dialog;
    final ListViewer tagsViewer;
    final List<TagSet> dataList;
    private final boolean down;

    TableEditorPage(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList) {
        this(dialog, tagsViewer, dataList, false);
    }

    TableEditorPage(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList, boolean down) {
        this.dialog = dialog;
        this.tagsViewer = tagsViewer;
        this.dataList = dataList;
        this.down = down;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        final IStructuredSelection selection = tagsViewer.getStructuredSelection();
        if (selection.isEmpty()) {
            return;
        }
        final List<Integer> indexes = new ArrayList<>();
        for (Object item : selection.toList()) {
            // Positions come from equals on the list; an item that is not found gives -1 and is
            // never swapped.
            indexes.add(dataList.indexOf(item));
        }
        // Up walks the positions in ascending order and down in descending order, so each swap
        // moves into a slot that has already been handled.
        indexes.sort(down ? Collections.reverseOrder() : null);
        // A block already at the end it moves to stays; the others each swap with their neighbour
        // on that side.
        int step = down ? 1 : -1;
        // end is the edge a block is pinned against, and a selected item sitting at it extends the
        // pinned block by one; for example, moving up on A,B,C,D with A,B,D selected, positions 0
        // and 1 push end to 2, then 3 swaps with 2, giving A,B,D,C.
        int end = down ? dataList.size() - 1 : 0;
        for (int index : indexes) {
            if (index >= 0 && (down ? index < end : index > end)) {
                Collections.swap(dataList, index, index + step);
            } else {
                end = index - step;
            }
        }
        tagsViewer.refresh();
        tagsViewer.setSelection(new StructuredSelection(selection.toList()));
    }
}
