/*
 * Drop handler for the sort container's free area. The dropped key is looked up in DragDataStore,
 * and the result decides whether an existing sort item is passed on or new clauses are added.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.List;
import java.util.function.Consumer;

import app.utils.DragDataStore;
import app.utils.DropTargetHandler;
import app.utils.document.FieldNode;

/**
 * Drop listener of the sort container's free area: a dragged sort item is handed to the consumer
 * (which moves it), dropped fields are added as new sort clauses.
 */
class ItemDropListener extends DropTargetHandler {

    final SortContainer container;

    ItemDropListener(SortContainer container, Consumer handler) {
        super(handler);
        this.container = container;
    }

    @Override
    public void handleDroppedKey(Object key) {
        // Keys that aren't strings are ignored outright, and the drag history is not cleared for
        // them.
        if (!(key instanceof String dataKey)) {
            return;
        }
        Object data = DragDataStore.deserialize(dataKey);
        if (data instanceof PrivateKeyStoreListener item) {
            consumer.accept(item);
        } else if (data instanceof List<?> list) {
            // Only FieldNode elements of a dropped list count; each adds its path as one clause,
            // in list order.
            for (Object o : list) {
                if (o instanceof FieldNode node) {
                    container.addField(node.getPath());
                }
            }
        }
        // Runs for every string key, even one whose data matched neither case.
        container.clearDragHistory();
        container.redraw();
    }
}
