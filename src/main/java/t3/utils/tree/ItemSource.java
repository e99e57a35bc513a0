package t3.utils.tree;

import java.util.List;

/**
 * A tree node whose children are items it keeps itself (e.g. the search indexes of a collection).
 */
public interface ItemSource {

    /** The items, as a copy the caller may keep. */
    List<? extends ConnectionTab> getItems();
}
