/*
 * Gives the text for a date column in the bookmark tree: a non-folder BookmarkItem shows its
 * modified time via DateFormatter, while folders and any other element show an empty string.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.explorer.tree.BookmarkItem;
import t3.utils.time.DateFormatter;

class DateColumnLabelProvider extends ColumnLabelProvider {

    final BookmarkBrowser owner;

    DateColumnLabelProvider(BookmarkBrowser owner) {
        this.owner = owner;
    }

    @Override
    public String getText(Object element) {
        if (element instanceof BookmarkItem) {
            BookmarkItem node = (BookmarkItem) element;
            if (!node.isFolder()) {
                return DateFormatter.format(node.getInfo().getModifiedOn());
            }
        }
        return "";
    }

}
