package t3.eldanex.gui.chatGPT.aihelper;

/**
 * What resetting the chat input does with the text in it.
 */
enum InputAction {
    /** Show the placeholder again (the input is empty and not focused). */
    RESET_PLACEHOLDER,
    /** Remove the text the user typed. */
    CLEAR_ACTIVE_TEXT,
    /** Leave the text as it is. */
    KEEP_TEXT
}
