/*
 * A message with mutable text and a fixed author flag and time. toMap and fromMap turn it into a
 * map with the keys "text", "isUserMessage" and "timestamp" and back again. getTitle derives a
 * relative age from the timestamp each time it is called.
 */
package t3.eldanex.gui.chatGPT.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message of an AI helper conversation: its text, whether the user wrote it (questions) or the AI service
 * (answers), and when it was added.
 */
public class ChatEntry {
    private String text;
    private final boolean fromUser;
    private final long timestamp;

    public ChatEntry(String text, boolean fromUser) {
        // Stamps the message with the current time.
        this(text, fromUser, System.currentTimeMillis());
    }

    public ChatEntry(String text, boolean fromUser, long timestamp) {
        // A null text is stored as empty, here and in setText, so getText never returns null.
        this.text = text == null ? "" : text;
        this.fromUser = fromUser;
        this.timestamp = timestamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** The user's questions are shown as bubbles of their own (with a title), answers as rendered text. */
    public boolean isCode() {
        return fromUser;
    }

    /** The bubble title: who wrote the message and how long ago. */
    public String getTitle() {
        // Whole minutes since the timestamp: 90 minutes gives "1 h ago", 1500 gives "1 d ago", and
        // a timestamp in the future counts as "just now".
        long minutes = (System.currentTimeMillis() - timestamp) / 60_000;
        String age = minutes < 1 ? "just now" : minutes < 60 ? minutes + " min ago"
                : minutes < 1440 ? (minutes / 60) + " h ago" : (minutes / 1440) + " d ago";
        // The parts are joined by a middle dot, e.g. "You · 5 min ago".
        return (fromUser ? "You" : "AI Helper") + " \u00b7 " + age;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", text);
        map.put("isUserMessage", fromUser);
        map.put("timestamp", timestamp);
        return map;
    }

    /**
     * Reads a message written by {@link #toMap()}.
     *
     * @throws IllegalArgumentException when the map has no text
     */
    public static ChatEntry fromMap(Map<?, ?> map) {
        if (map == null || !(map.get("text") instanceof String text)) {
            throw new IllegalArgumentException("A chat message needs a text");
        }
        // Only Boolean.TRUE marks a user message; a missing value or the string "true" reads as an
        // answer.
        boolean fromUser = Boolean.TRUE.equals(map.get("isUserMessage"));
        // A missing or non-numeric timestamp is replaced by the time of reading.
        long timestamp = map.get("timestamp") instanceof Number n ? n.longValue() : System.currentTimeMillis();
        return new ChatEntry(text, fromUser, timestamp);
    }

    @Override
    public String toString() {
        return (fromUser ? "Q: " : "A: ") + text;
    }
}
