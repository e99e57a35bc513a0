/*
 * Wraps a conversation id string; of turns null or blank input into null instead of an empty id.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The id of a global AI helper conversation.
 */
record ConversationId(String value) {

    /** The id for the string, or null for a null or blank string. */
    static ConversationId of(String value) {
        return value == null || value.isBlank() ? null : new ConversationId(value);
    }
}
