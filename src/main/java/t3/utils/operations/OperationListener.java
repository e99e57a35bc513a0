/*
 * Callback interface that OperationsTree drives from its selection; onDeactivated for the previous
 * operation always comes before onActivated for the new one.
 */
package t3.utils.operations;

/**
 * Follows the operation selected in an operations tree: activated when selected, refreshed while
 * it changes, deactivated when another one or none is selected; updateToolItems is called when the
 * selection is cleared.
 */
public interface OperationListener {

    void onActivated(Operation operation);

    void onRefresh(Operation operation);

    void onDeactivated(Operation operation);

    void updateToolItems();
}
