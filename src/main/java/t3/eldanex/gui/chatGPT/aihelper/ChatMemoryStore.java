/*
 * Keeps conversation entries by id, all under the object's lock so any thread may call. Adding an
 * id that is already there keeps its first entry. touch and setTitle change an existing entry and
 * ignore unknown or null ids. findEvictionCandidate only names the least recently used entry once
 * the store is full; the caller must remove it.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The conversations the global AI helper keeps, at most ten; when the limit is reached the least recently used
 * one is the candidate to drop for a new one.
 */
final class ChatMemoryStore {
    static final int MAX_CONVERSATIONS = 10;

    /**
     * A LinkedHashMap keeps the order ids were first added, which getSessionIds returns as a copy.
     */
    private final Map<String, ConversationEntry> entries = new LinkedHashMap<>();

    synchronized void add(ConversationId id) {
        if (id != null) {
            // A new entry starts titled TitleFormatter.UNTITLED with the current time as its last
            // use; re-adding an existing id changes nothing.
            entries.computeIfAbsent(id.value(), k -> new ConversationEntry(k, TitleFormatter.UNTITLED, System.currentTimeMillis()));
        }
    }

    synchronized boolean contains(ConversationId id) {
        return id != null && entries.containsKey(id.value());
    }

    synchronized int size() {
        return entries.size();
    }

    synchronized List<String> getSessionIds() {
        return new ArrayList<>(entries.keySet());
    }

    /** The least recently used conversation, when a new one would go over the limit. */
    synchronized Optional<ConversationEntry> findEvictionCandidate() {
        // With 9 entries nothing is returned; with 10 the entry with the smallest lastUsed is
        // returned, so adding an eleventh keeps the store at the limit only if the caller drops
        // that one first.
        if (entries.size() < MAX_CONVERSATIONS) {
            return Optional.empty();
        }
        // Among equal lastUsed times, min returns the first it meets in map order.
        return entries.values().stream().min(Comparator.comparingLong(ConversationEntry::lastUsed));
    }

    synchronized void touch(ConversationId id) {
        ConversationEntry entry = id == null ? null : entries.get(id.value());
        if (entry != null) {
            entry.touch(System.currentTimeMillis());
        }
    }

    synchronized void setTitle(ConversationId id, String title) {
        ConversationEntry entry = id == null ? null : entries.get(id.value());
        if (entry != null) {
            entry.setTitle(title);
        }
    }

    synchronized void remove(ConversationId id) {
        if (id != null) {
            entries.remove(id.value());
        }
    }

    synchronized void clear() {
        entries.clear();
    }
}
