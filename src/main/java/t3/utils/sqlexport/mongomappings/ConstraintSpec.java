/*
 * Stores a drop behavior and a list of listeners that save runs in the order they were added.
 */
package t3.utils.sqlexport.mongomappings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Settings of the tables a mapping creates that are not columns: what happens to an existing table
 * of the same name. Saving tells the listeners, which rebuild what depends on it.
 */
public class ConstraintSpec {

    private DropBehavior dropBehavior = DropBehavior.NO_DROP;
    private transient List<Runnable> listeners;

    public DropBehavior getDropBehavior() {
        // A null behavior reads as NO_DROP, the same default as the field.
        return dropBehavior == null ? DropBehavior.NO_DROP : dropBehavior;
    }

    public void setDropBehavior(DropBehavior dropBehavior) {
        this.dropBehavior = dropBehavior;
    }

    /** The edits are final: the listeners are told. */
    public void save() {
        listeners().forEach(Runnable::run);
    }

    public void addListener(Runnable listener) {
        listeners().add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners().remove(listener);
    }

    /**
     * Created lazily because the field is transient and may be null. It is synchronized so that
     * concurrent first calls share one list, and the copy-on-write list lets listeners be added or
     * removed while save runs them.
     */
    private synchronized List<Runnable> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }
}
