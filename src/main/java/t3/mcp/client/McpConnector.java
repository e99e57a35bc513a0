/*
 * Relays a chosen conversation id to every registered listener through one shared instance.
 * Listeners sit in a copy-on-write list, so selectConversation can run while listeners are added
 * or removed on other threads. Each call reaches the listeners present when iteration starts, in
 * order of registration, on the caller's thread.
 */
package t3.mcp.client;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Connects the AI helper with MCP clients: a client that picks a conversation (by id) has it shown in the helper.
 */
public final class McpConnector {
    private static final McpConnector INSTANCE = new McpConnector();

    private final List<Consumer<UUID>> conversationListeners = new CopyOnWriteArrayList<>();

    private McpConnector() {
    }

    public static McpConnector getInstance() {
        return INSTANCE;
    }

    public void addConversationListener(Consumer<UUID> listener) {
        conversationListeners.add(listener);
    }

    public void removeConversationListener(Consumer<UUID> listener) {
        conversationListeners.remove(listener);
    }

    /** Shows the conversation in the helper. */
    public void selectConversation(UUID conversationId) {
        conversationListeners.forEach(listener -> listener.accept(conversationId));
    }
}
