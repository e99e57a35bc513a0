/*
 * Feeds SWT drags by putting the supplier's object into DragDataStore under a key and sending only
 * that key string as the drag data. A drop handler can then look up the real object by that key.
 */
package app.utils;

import java.util.function.Supplier;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

public class DragDataSource extends DragSourceAdapter {
    /**
     * Every drag from this source stages under the same key unless a key is given in the
     * constructor.
     */
    protected String key = DragDataStore.DEFAULT_KEY;
    protected Supplier supplier;
    protected boolean flag = false;

    public DragDataSource(Supplier supplier) {
        this.supplier = supplier;
    }

    public DragDataSource(String dataKey, Supplier supplier) {
        this.supplier = supplier;
        this.key = dataKey;
    }

    public void dragSetData(DragSourceEvent event) {
        String dataKey = stageData();
        if (dataKey != null) {
            event.data = dataKey;
        } else {
            // When the supplier yields null, doit=false tells SWT that no data is set for this
            // drag.
            event.doit = false;
        }
    }

    /**
     * Calls the supplier once per drag and returns the key under which its object was stored, or
     * null when there is nothing to stage.
     */
    public String stageData() {
        Object data = supplier.get();
        if (data != null) {
            String dataKey = key;
            DragDataStore.data.put(dataKey, data);
            return dataKey;
        }
        return null;
    }

}
