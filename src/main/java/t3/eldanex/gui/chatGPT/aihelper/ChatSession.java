/*
 * Holds one conversation as an immutable value and converts it to and from a plain map for saving.
 * The constructor fills gaps: a null title becomes TitleFormatter.UNTITLED, null lists and prompt
 * data become empty, and a missing last-use time is derived from the messages. withName returns a
 * renamed copy instead of changing this one. fromMap reads back what toMap writes and skips values
 * of the wrong type instead of failing.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import t3.eldanex.gui.chatGPT.model.ChatEntry;

/**
 * One saved conversation of the global AI helper: its id and title, its messages, the context attached to it
 * (targets and the active tab), its prompt data, whether the context was locked, the question being written and
 * when it was last used.
 */
final class ChatSession {
    private final String id;
    private final String title;
    private final List<ChatEntry> messages;
    private final List<FilterTarget> selection;
    private final FilterTarget activeTab;
    private final Map<String, Object> history;
    private final Boolean lockContext;
    private final String draftText;
    private final long lastUsed;

    ChatSession(String id, String title, List<ChatEntry> messages, List<FilterTarget> selection, FilterTarget activeTab,
            Map<String, Object> history, Boolean lockContext, String draftText, Long lastUsed) {
        this.id = id;
        this.title = title == null ? TitleFormatter.UNTITLED : title;
        // List.copyOf makes an unmodifiable copy and rejects null elements, so a list holding a
        // null message fails here.
        this.messages = messages == null ? List.of() : List.copyOf(messages);
        this.selection = selection == null ? List.of() : List.copyOf(selection);
        this.activeTab = activeTab;
        this.history = history == null ? Map.of() : new HashMap<>(history);
        this.lockContext = lockContext;
        this.draftText = draftText;
        // Without a saved time, the newest message's timestamp is used: messages stamped 1000 and
        // 5000 give 5000. An empty conversation gets the time of construction, so reading it again
        // gives a new time each time.
        this.lastUsed = lastUsed != null ? lastUsed
                : this.messages.isEmpty() ? System.currentTimeMillis() : this.messages.get(this.messages.size() - 1).getTimestamp();
    }

    String getId() {
        return id;
    }

    /** The key the session is registered under: its id. */
    String getKey() {
        return id;
    }

    String title() {
        return title;
    }

    /**
     * The last-use time is carried over unchanged, so renaming does not count as use.
     */
    ChatSession withName(String newTitle) {
        return new ChatSession(id, newTitle, messages, selection, activeTab, history, lockContext, draftText, lastUsed);
    }

    List<ChatEntry> getMessages() {
        return messages;
    }

    String getDraftText() {
        return draftText;
    }

    /** The context targets attached. */
    List<FilterTarget> getSelection() {
        return selection;
    }

    /** The active tab when the conversation was left. */
    FilterTarget getFilter() {
        return activeTab;
    }

    /** The prompt data of the conversation. */
    Map<String, Object> getHistory() {
        return history;
    }

    /** Whether the context was locked to the tab; null when never set. */
    Boolean getPanelState() {
        return lockContext;
    }

    long getLastUsed() {
        return lastUsed;
    }

    long getCreatedTime() {
        // The first message's timestamp counts as creation. With no messages the last-use time is
        // returned, so both times are equal for an empty session.
        return messages.isEmpty() ? lastUsed : messages.get(0).getTimestamp();
    }

    Map<String, Object> toMap() {
        // The keys written here are the ones fromMap looks up, so renaming a key means changing
        // both methods.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("sessionId", id);
        map.put("title", title);
        map.put("conversations", messages.stream().map(ChatEntry::toMap).toList());
        map.put("selections", SelectionMapper.toMapList(selection));
        // A missing active tab is stored as an explicit null entry, and fromMap turns any non-map
        // value back into null.
        map.put("activeTabSelection", activeTab == null ? null : SelectionMapper.toMap(activeTab));
        map.put("promptDataInfo", history);
        map.put("lockContextEnabled", lockContext);
        map.put("question", draftText);
        map.put("lastUsed", lastUsed);
        return map;
    }

    /** Reads a session written by {@link #toMap()}; null when it has no id. */
    static ChatSession fromMap(Map<?, ?> map) {
        // A missing or non-string sessionId makes the whole session unreadable, while every other
        // key only falls back to a default.
        if (map == null || !(map.get("sessionId") instanceof String id)) {
            return null;
        }
        List<ChatEntry> messages = new ArrayList<>();
        if (map.get("conversations") instanceof List<?> list) {
            for (Object o : list) {
                // Non-map elements, and conversations the parser returns null for, are dropped, so
                // one damaged message does not lose the session.
                if (o instanceof Map<?, ?> m) {
                    ChatEntry entry = ConversationParser.parseConversation(m);
                    if (entry != null) {
                        messages.add(entry);
                    }
                }
            }
        }
        List<Map<String, Object>> selections = new ArrayList<>();
        if (map.get("selections") instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    selections.add((Map<String, Object>) m);
                }
            }
        }
        FilterTarget active = map.get("activeTabSelection") instanceof Map<?, ?> m ? SelectionMapper.fromMap(m) : null;
        // The saved map is taken as it is; the constructor then copies it into a HashMap.
        Map<String, Object> history = map.get("promptDataInfo") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        Boolean lock = map.get("lockContextEnabled") instanceof Boolean b ? b : null;
        String question = map.get("question") instanceof String q ? q : null;
        // Any Number is accepted and widened, so an Integer 5000 becomes 5000L. A missing value
        // leaves the constructor to derive the time.
        Long lastUsed = map.get("lastUsed") instanceof Number n ? n.longValue() : null;
        String title = map.get("title") instanceof String t ? t : null;
        return new ChatSession(id, title, messages, SelectionMapper.fromMapList(selections), active, history, lock,
                question, lastUsed);
    }
}
