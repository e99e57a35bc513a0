/*
 * Holds only two values; there is no pending or partial outcome.
 */
package t3.eldanex.gui.users;

/**
 * Whether an operation on a user succeeded.
 */
enum OperationState {
    Done,
    Failed
}
