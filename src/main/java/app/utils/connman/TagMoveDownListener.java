/*
 * A TableEditorPage with down set: it walks the selection from the bottom and swaps each tag set
 * with the one below it, unless that set is pinned at the end.
 */
package app.utils.connman;

import java.util.List;

import org.eclipse.jface.viewers.ListViewer;

import com.mongodb.TagSet;

/**
 * "Move Down" of the read preference tags list: moves each selected tag set one place down,
 * keeping the selection (the order is the order the driver tries them in).
 */
class TagMoveDownListener extends TableEditorPage {

    TagMoveDownListener(ConnectionDialog dialog, ListViewer tagsViewer, List<TagSet> dataList) {
        super(dialog, tagsViewer, dataList, true);
    }
}
