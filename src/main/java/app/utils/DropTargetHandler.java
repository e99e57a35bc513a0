/*
 * Handles drops of text data by treating the dropped string as a DragDataStore key, taking the
 * staged object out of the store and giving it to the consumer.
 */
package app.utils;

import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;

public class DropTargetHandler extends DropTargetAdapter {
    protected Consumer consumer;

    public DropTargetHandler(Consumer consumer) {
        this.consumer = consumer;
    }

    public void drop(DropTargetEvent event) {
        // Only text transfers carry a key; drops of any other type are ignored.
        if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
            Object data = event.data;
            handleDroppedKey(data);
        }
    }

    public void handleDroppedKey(Object key) {
        if ((key instanceof String)) {
            String dataKey = (String) key;
            try {
                // The entry is removed, not just read, so a later drop with the same key does not
                // deliver the same object.
                Object data = DragDataStore.data.remove(dataKey);
                if (data != null) {
                    // If the consumer throws ClassCastException because the object is of a type it
                    // cannot handle, the drop is dropped silently.
                    this.consumer.accept(data);
                }
            } catch (ClassCastException e) {
            }
        }
    }
}
