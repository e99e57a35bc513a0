package t3.eldanex.gui.chatGPT.aihelper;

import java.util.UUID;

/**
 * A saved conversation and where it was held: the connection, database and collection of its tab.
 */
record ConversationTarget(UUID conversationId, UUID connectionId, String database, ContextValue collection) {
}
