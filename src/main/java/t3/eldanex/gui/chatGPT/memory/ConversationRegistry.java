/*
 * A static, process-wide map from session id to a list of {role, text} arrays, with the roles
 * "user" and "assistant". addExchange appends and trims, getMessages hands out copies, and
 * clearSession drops a session. The map is a ConcurrentHashMap, and each list is locked on itself
 * while it is read or changed.
 */
package t3.eldanex.gui.chatGPT.memory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat memory of the global AI helper's conversations: the messages sent and answered so far, by session
 * (conversation) id, which the AI service sends along with each new question.
 */
public final class ConversationRegistry {
    /** Most messages kept per session; older ones are dropped first. */
    static final int MAX_MESSAGES = 40;

    /**
     * ConcurrentHashMap rejects null keys, so getMessages and addExchange need a non-null id;
     * clearSession checks for one.
     */
    private static final Map<String, List<String[]>> SESSIONS = new ConcurrentHashMap<>();

    private ConversationRegistry() {
    }

    /** The {role, text} messages of the session, oldest first. */
    public static List<String[]> getMessages(String sessionId) {
        List<String[]> messages = SESSIONS.get(sessionId);
        if (messages == null) {
            return List.of();
        }
        synchronized (messages) {
            // A copy, so callers read it without holding the lock.
            return new ArrayList<>(messages);
        }
    }

    /** Adds a question and its answer to the session's memory. */
    public static void addExchange(String sessionId, String question, String answer) {
        List<String[]> messages = SESSIONS.computeIfAbsent(sessionId, k -> new ArrayList<>());
        synchronized (messages) {
            messages.add(new String[] {"user", question});
            messages.add(new String[] {"assistant", answer});
            // Each call adds two messages, so at most two are dropped: 40 stored plus one exchange
            // makes 42, the two oldest go, and 20 exchanges remain.
            while (messages.size() > MAX_MESSAGES) {
                messages.remove(0);
            }
        }
    }

    /** Forgets the session's messages (the conversation was deleted or the panel closed). */
    public static void clearSession(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }
}
