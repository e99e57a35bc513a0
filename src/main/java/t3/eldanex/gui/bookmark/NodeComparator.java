/*
 * Orders the viewer's rows. Folders come before non-folders, and pairs of BookmarkItems are
 * ordered by a pluggable comparison function. Calling applySorter again with the same function
 * flips the direction, while a new function starts at the given default. In unsorted state every
 * comparison returns 1.
 */
package t3.eldanex.gui.bookmark;

import java.util.Objects;
import java.util.function.BiFunction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.eldanex.gui.folders.Folder;
import app.explorer.tree.BookmarkItem;
import app.explorer.tree.GroupNode;
import t3.utils.swt.SwtUtils;

public class NodeComparator extends ViewerComparator {
    // ========================= Fields =========================

    private BiFunction<BookmarkItem, BookmarkItem, Integer> sorter    = (q1, q2) -> 1;
    /**
     * SWT.NONE means unsorted, and compare then answers 1 for every pair.
     */
    private int                                             sortOrder = SWT.NONE;

    // ========================= Getters =========================

    public int getSortOrder() {
        return sortOrder;
    }

    // ========================= Setters =========================

    public void sortBy(BiFunction<BookmarkItem, BookmarkItem, Integer> sortBy) {
        // SWT.UP is only the starting direction for a new function. Passing the same function
        // again reverses the current order instead.
        applySorter(sortBy, SWT.UP);
    }

    // ========================= Node Comparator life cycle =========================

    public void applySorter(BiFunction<BookmarkItem, BookmarkItem, Integer> sortBy, int defaultSortOrder) {
        // Lambdas do not override equals, so only the very same function instance counts as a
        // repeat. For example, sortBy(f) twice goes from UP to DOWN.
        if (Objects.equals(sorter, sortBy)) {
            // Reverse the sort order
            this.sortOrder = SwtUtils.normalizeSortDirection(SwtUtils.invertSortDirection(SwtUtils.normalizeSortDirection(this.sortOrder)));
        } else {
            // Use the new sorter with the given default order
            this.sorter    = sortBy;
            this.sortOrder = SwtUtils.normalizeSortDirection(defaultSortOrder);
        }
    }

    @Override
    public int compare(Viewer viewer, Object o1, Object o2) {
        // The checks are ordered. Unsorted comes first, then any GroupNode gives 0 and is not
        // reordered. Folders are then placed before everything else, and only pairs of the same
        // kind reach the sorter.
        if (sortOrder == SWT.NONE) return 1;
        else if (o1 instanceof GroupNode || o2 instanceof GroupNode) return 0;
        else if (o1 instanceof Folder && !(o2 instanceof Folder)) return -1;
        else if (!(o1 instanceof Folder) && o2 instanceof Folder) return 1;
        else {
            // If either element is not a BookmarkItem, the result stays 1.
            int ret = 1;
            if (o1 instanceof BookmarkItem q1 && o2 instanceof BookmarkItem q2) {
                ret = this.sorter.apply(q1, q2);
            }
            // Descending order negates the sorter's result. For example, -3 for a before b becomes
            // 3, so b is shown first.
            return (this.sortOrder == SwtUtils.normalizeSortDirection(SWT.DOWN)) ? -ret : ret;
        }
    }
}
