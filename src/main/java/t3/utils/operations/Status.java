/*
 * Two end results, success or error, with no further data or behaviour.
 */
package t3.utils.operations;

/** How a finished background operation ended, as shown in the operations view. */
public enum Status {
    DONE,
    ERROR
}
