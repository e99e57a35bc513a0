/*
 * Drop handler that treats the dropped text as a key, looks up the tree nodes staged under it and
 * passes them to a consumer; in this class the target control is only handed out through
 * getTarget.
 */
package app.utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Receives drops of connection tree nodes on a control: the drag source staged the nodes under a
 * key and sends the key as text; the nodes are handed to the consumer.
 */
public class TextDropListener extends DropTargetAdapter {

    private final Control target;
    private final Consumer<List> onDrop;

    public TextDropListener(Control target, Consumer<List> onDrop) {
        this.target = target;
        this.onDrop = onDrop;
    }

    public Control getTarget() {
        return target;
    }

    @Override
    public void drop(DropTargetEvent event) {
        // Drop data that is not a string, including null, is ignored.
        if (!(event.data instanceof String key)) {
            return;
        }
        Object nodes = DragDataStore.getData(key);
        // Nothing is delivered when the key has no staged list; the list is passed as a raw List
        // without any check of its element types.
        if (nodes instanceof List<?> list) {
            onDrop.accept(list);
        }
    }
}
