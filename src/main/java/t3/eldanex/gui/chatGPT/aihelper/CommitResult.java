/*
 * Enumerates two outcome values, COMMITTED and REJECTED_EMPTY, carrying no extra data.
 */
package t3.eldanex.gui.chatGPT.aihelper;

enum CommitResult {
    COMMITTED,
    REJECTED_EMPTY
}
