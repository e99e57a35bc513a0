/*
 * Keeps chat sessions keyed by their session key in insertion order, together with the active key.
 * Null sessions and blank keys are ignored, and after each mutating call the active key is either
 * null or a key in the map. Removal has two successor policies: remove falls back to the first
 * remaining key, while removeAndSelectNext keeps the tab position.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

final class TabRegistry {

    /**
     * Insertion order drives list, firstKey and the neighbour lookups; putting an existing key
     * again keeps its position.
     */
    private final Map<String, ChatSession> items = new LinkedHashMap<>();
    private String activeKey;

    void add(ChatSession session) {
        // A duplicate key replaces the stored session in place without changing the active key.
        if (session == null || StringUtils.isBlank(session.getKey())) return;
        items.put(session.getKey(), session);
        if (StringUtils.isBlank(activeKey)) {
            activeKey = session.getKey();
        }
    }

    Optional<ChatSession> find(String key) {
        if (StringUtils.isBlank(key)) return Optional.empty();
        return Optional.ofNullable(items.get(key));
    }

    List<ChatSession> list() {
        return List.copyOf(items.values());
    }

    int size() {
        return items.size();
    }

    Optional<String> getActiveKey() {
        return Optional.ofNullable(activeKey);
    }

    void replaceAll(List<ChatSession> sessions, String preferredKey) {
        // Clearing first means a null or empty list leaves no sessions and no active key; a later
        // duplicate overwrites an earlier one in its first slot.
        items.clear();
        if (sessions != null) {
            for (ChatSession session : sessions) {
                if (session != null && !StringUtils.isBlank(session.getKey())) {
                    items.put(session.getKey(), session);
                }
            }
        }

        if (items.isEmpty()) {
            activeKey = null;
            return;
        }

        if (StringUtils.isNotBlank(preferredKey) && items.containsKey(preferredKey)) {
            activeKey = preferredKey;
        } else {
            // For example, sessions a, b, c with an absent preferredKey make a active.
            activeKey = items.keySet().iterator().next();
        }
    }

    boolean select(String key) {
        if (StringUtils.isBlank(key) || !items.containsKey(key)) return false;
        activeKey = key;
        return true;
    }

    boolean rename(String key, String newName) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(newName)) return false;
        ChatSession session = items.get(key);
        if (session == null) return false;
        items.put(key, session.withName(newName));
        return true;
    }

    boolean remove(String key) {
        if (StringUtils.isBlank(key) || !items.containsKey(key)) return false;

        boolean wasActive = key.equals(activeKey);
        items.remove(key);

        if (wasActive) {
            // For example, removing active b from a, b, c makes a active; an emptied map gives
            // null.
            activeKey = firstKey().orElse(null);
        }
        return true;
    }

    Optional<String> removeAndGetActive(String key) {
        if (!remove(key)) {
            return getActiveKey();
        }
        return getActiveKey();
    }

    Optional<String> removeAndSelectNext(String key) {
        if (StringUtils.isBlank(key)) return Optional.empty();

        List<String> keys = items.keySet().stream().toList();
        if (keys.isEmpty()) {
            activeKey = null;
            return Optional.empty();
        }

        int index = keys.indexOf(key);
        if (index < 0) {
            // For an unknown key nothing is removed, yet the first key becomes active.
            activeKey = keys.get(0);
            return Optional.of(activeKey);
        }

        List<String> remaining = keys.stream().filter(k -> !k.equals(key)).toList();
        items.remove(key);
        if (remaining.isEmpty()) {
            activeKey = null;
            return Optional.empty();
        }

        // This is the key that slides into the removed index, or the new last one: from a, b, c,
        // removing b gives c and removing c gives b. The active key moves even when the removed
        // key was not active.
        String next = remaining.get(Math.min(index, remaining.size() - 1));
        activeKey = next;
        return Optional.of(next);
    }

    private Optional<String> firstKey() {
        return items.keySet().stream().findFirst();
    }

    /** Registers a new, empty conversation under the id (an existing one is kept). */
    void add(ConversationId id) {
        if (id != null && !items.containsKey(id.value())) {
            // A blank id value is then dropped by add(ChatSession), which makes the new session
            // active only if nothing was active.
            add(new ChatSession(id.value(), TitleFormatter.UNTITLED, List.of(), List.of(), null, null, null, null, null));
        }
    }

    /** The id next to the given one (the following one, else the previous one), to move to when it is removed. */
    Optional<String> findAdjacentId(String key) {
        List<String> keys = items.keySet().stream().toList();
        int index = keys.indexOf(key);
        if (index < 0 || keys.size() < 2) {
            return Optional.empty();
        }
        // For example, with keys a, b, c, b gives c and c gives b; nothing is modified.
        return Optional.of(index + 1 < keys.size() ? keys.get(index + 1) : keys.get(index - 1));
    }
}
