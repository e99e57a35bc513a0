/*
 * Adds a Progress to the window's operations list, fetched anew from a supplier on every call so
 * that a list created after the registry is still found.
 */
package t3.utils.progress.registry;

import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import t3.utils.operations.OperationsModel;
import t3.utils.progress.Progress;

/**
 * Lists progress entries in the window's operations list, where the user follows and cancels them.
 */
public class ProgressRegistry {

    private final Supplier<OperationsModel> model;

    /** @param model the operations list; may give null before the list exists */
    public ProgressRegistry(Supplier<OperationsModel> model) {
        this.model = model;
    }

    public void register(Progress progress) {
        OperationsModel current = model.get();
        // Before the list exists, the progress is only logged at debug level and is not listed;
        // the caller still holds it and can use it.
        if (current == null) {
            Logger.debug("No operations list, {} is not listed", progress.getTitle());
            return;
        }
        current.add(progress);
    }
}
