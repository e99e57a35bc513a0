/*
 * Callback interface that an OperationsModel notifies: onChanged follows each removal, while
 * additions and updates arrive through onAdded and onUpdated.
 */
package t3.utils.operations;

/**
 * Told about the operations of an {@link OperationsModel}: added, removed, updated (progress,
 * status), and onChanged after any change of the list.
 */
public interface ModelListener {

    void onAdded(Operation operation);

    void onRemoved(Operation operation);

    void onUpdated(Operation operation);

    void onChanged();
}
