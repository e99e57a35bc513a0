/*
 * Turns a text drop into a list for the consumer. The dropped string is a key that
 * DragDataStore.deserialize resolves to the staged object. Only a resolved List reaches the
 * consumer; any other text or payload is dropped silently.
 */
package app.utils;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Control;

/**
 * Accepts a list of items dragged onto a control (e.g. fields dragged from a results tree): the
 * transfer text is the key under which the drag source staged the list in {@link DragDataStore}.
 * Other dropped text is ignored.
 */
public class ListDropHandler extends DropTargetAdapter {

    private final Control control;
    private final Consumer<List> consumer;

    public ListDropHandler(Control control, Consumer<List> consumer) {
        this.control = control;
        this.consumer = consumer;
    }

    @Override
    public void drop(DropTargetEvent event) {
        // The text type must be the current data type and the data a String, or deserialize is
        // never called.
        if (!TextTransfer.getInstance().isSupportedType(event.currentDataType) || !(event.data instanceof String)) {
            return;
        }
        Object data = DragDataStore.deserialize((String) event.data);
        // The drop can arrive after the target control was disposed, and then the list is
        // discarded.
        if (data instanceof List<?> list && !control.isDisposed()) {
            consumer.accept((List) list);
        }
    }
}
