/*
 * OperationManager.Builder uses ADD_PROGRESS_AT_END when no placement is given.
 */
package t3.utils.operations;

/**
 * Where a new operation is listed in the Operations pane.
 */
public enum ProgressPlacement {
    ADD_PROGRESS_AT_START,
    ADD_PROGRESS_AT_END
}
