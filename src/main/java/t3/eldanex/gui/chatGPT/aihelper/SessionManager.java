/*
 * Keeps the conversation index and the chat memory store in step with the live chat. The live
 * state is read through the args' suppliers each time a session is saved. Saving must therefore
 * happen before the live state is replaced by another conversation's, as switchSession does.
 * activeId follows the shown conversation and is cleared when that conversation is removed.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import t3.eldanex.gui.chatGPT.model.ChatEntry;

/**
 * Keeps the global AI helper's conversations: saves the live state of a conversation into its session, loads a
 * session when switching to it, and lists the conversations for the conversation combo.
 */
final class SessionManager {
    private final SessionManagerArgs args;
    /**
     * Id of the conversation shown; null after it is removed or when the index has no active key.
     */
    private String activeId;

    SessionManager(SessionManagerArgs args) {
        this.args = args;
    }

    /** Stores the live state (messages, context, prompt data, draft) as the session of the id. */
    void saveSession(ConversationId id) {
        if (id == null) {
            return;
        }
        String title = args.index().find(id.value()).map(ChatSession::title).orElse(null);
        List<ChatEntry> messages = new ArrayList<>(args.messages().get());
        // A stored title is kept unless it is missing or the untitled marker; then the first user
        // message, formatted by TitleFormatter, names the conversation, and with no user message
        // it stays untitled.
        if (title == null || TitleFormatter.UNTITLED.equals(title)) {
            title = messages.stream().filter(ChatEntry::isFromUser).map(ChatEntry::getText).findFirst()
                    .map(TitleFormatter::formatTitle).orElse(TitleFormatter.UNTITLED);
        }
        // The message list is copied, so later chat changes do not alter the snapshot; the other
        // parts are stored as the suppliers return them.
        ChatSession session = new ChatSession(id.value(), title, messages, args.selection().get(), args.activeTab().get(),
                args.history().get(), args.lockContext().get(), args.draft().get(), args.clock().getAsLong());
        args.index().add(session);
        args.chatMemory().add(id);
        args.chatMemory().setTitle(id, title);
        args.chatMemory().touch(id);
    }

    /** An empty session for a new conversation. */
    ChatSession createSummary(ConversationId id) {
        // The session is stamped with the clock's current value.
        return new ChatSession(id.value(), TitleFormatter.UNTITLED, List.of(), List.of(), null, null, null, null,
                args.clock().getAsLong());
    }

    void removeSession(ConversationId id) {
        if (id == null) {
            return;
        }
        args.index().remove(id.value());
        args.chatMemory().remove(id);
        if (id.value().equals(activeId)) {
            activeId = null;
        }
    }

    void setTitle(ConversationId id, ConversationTitle title) {
        if (id == null || title == null) {
            return;
        }
        args.index().rename(id.value(), title.value());
        args.chatMemory().setTitle(id, title.value());
    }

    /** The conversation whose state is shown becomes the current one of the index. */
    void resetActiveState() {
        activeId = args.index().getActiveKey().orElse(null);
    }

    void markActive(ConversationId id) {
        if (id != null) {
            activeId = id.value();
            args.index().select(id.value());
            args.chatMemory().touch(id);
        }
    }

    /** Saves the conversation being left and returns the one switched to. */
    ChatSession switchSession(ConversationId from, ConversationId to) {
        // Saving comes first because the live state still belongs to from; then to becomes active
        // and is loaded from the index, giving null when the index has no such session.
        saveSession(from);
        markActive(to);
        return loadSession(to);
    }

    ChatSession loadSession(ConversationId id) {
        return id == null ? null : args.index().find(id.value()).orElse(null);
    }

    /** All conversations, most recently used first, with the current one named. */
    CollectionGroup getCollections(ConversationId current) {
        // Sorted by last use, newest first: last-used values 300, 100 and 200 come out as 300,
        // 200, 100.
        List<TimedEntry> entries = args.index().list().stream()
                .map(s -> new TimedEntry(s.getId(), s.title(), s.getCreatedTime(), s.getLastUsed()))
                .sorted(Comparator.comparingLong(TimedEntry::lastUsed).reversed())
                .toList();
        return new CollectionGroup(current == null ? null : current.value(), entries);
    }

    /** The sessions to save, the current one updated from the live state first. */
    List<ChatSession> listSessions(ConversationId current) {
        saveSession(current);
        return args.index().list();
    }

    /**
     * Replaces the conversations with restored ones and returns the id to show: the restored current one when it is
     * among them, else the first, else the id shown before.
     */
    String applySelection(List<ChatSession> sessions, String current, String fallback) {
        // Null sessions are dropped; with none left, the index and store are untouched and
        // fallback is returned.
        List<ChatSession> restored = sessions == null ? List.of() : sessions.stream().filter(Objects::nonNull).toList();
        if (restored.isEmpty()) {
            return fallback;
        }
        args.index().replaceAll(restored, current);
        // The chat memory store is rebuilt from the restored sessions only, so entries for
        // conversations not restored are gone.
        args.chatMemory().clear();
        for (ChatSession session : restored) {
            ConversationId id = ConversationId.of(session.getId());
            args.chatMemory().add(id);
            args.chatMemory().setTitle(id, session.title());
        }
        // The id shown is whatever the index marks active after replaceAll, or fallback when it
        // has no active key.
        String chosen = args.index().getActiveKey().orElse(fallback);
        activeId = chosen;
        return chosen;
    }
}
