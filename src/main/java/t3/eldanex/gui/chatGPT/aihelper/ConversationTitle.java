/*
 * Wraps a conversation title; of maps null to null but keeps empty or blank strings.
 */
package t3.eldanex.gui.chatGPT.aihelper;

/**
 * The title of a global AI helper conversation.
 */
record ConversationTitle(String value) {

    /** The title for the string, or null for null. */
    static ConversationTitle of(String value) {
        return value == null ? null : new ConversationTitle(value);
    }
}
