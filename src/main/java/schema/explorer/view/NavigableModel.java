/*
 * Contract of the breadcrumb model. The raw List and Optional hold BreadcrumbItem, so callers
 * cast, as CommentFocusListener does. select changes the selection, and addListener registers a
 * ModelListener for the changes.
 */
package schema.explorer.view;

import java.util.List;
import java.util.Optional;

/**
 * The items of a breadcrumb bar, the one selected, and who is told when they change.
 */
interface NavigableModel {

    /** The items (BreadcrumbItem), from the outermost to the innermost. */
    List getItems();

    /** How many items the bar shows before it elides the middle ones. */
    int getMaxVisible();

    /** The selected item (BreadcrumbItem), if any. */
    Optional getSelected();

    void select(BreadcrumbItem item);

    void addListener(ModelListener listener);
}
