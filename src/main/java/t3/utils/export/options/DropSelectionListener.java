/*
 * Callbacks a cell drop-down uses to report a set choice or a cleared one.
 */
package t3.utils.export.options;

/**
 * Told when the option chosen in a cell's drop-down was set, or the choice was cleared.
 */
public interface DropSelectionListener {

    void onCleared();

    void onSet();
}
