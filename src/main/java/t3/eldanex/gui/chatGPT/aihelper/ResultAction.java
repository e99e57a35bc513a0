/*
 * Enumerates two choices, LOG_RESULT and SKIP_RESULT, carrying no extra data.
 */
package t3.eldanex.gui.chatGPT.aihelper;

enum ResultAction {
    LOG_RESULT,
    SKIP_RESULT
}
