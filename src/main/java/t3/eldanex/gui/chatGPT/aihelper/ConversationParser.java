/*
 * Turns one stored conversation map into a ChatEntry, returning null instead of propagating any
 * RuntimeException from ChatEntry.fromMap, so callers can filter out bad entries.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Map;

import t3.eldanex.gui.chatGPT.model.ChatEntry;

final class ConversationParser {

    private ConversationParser() {
    }

    static ChatEntry parseConversation(Map<?, ?> input) {
        try {
            return ChatEntry.fromMap(input);
        } catch (RuntimeException ex) {
            return null;
        }
    }

}
