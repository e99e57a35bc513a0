/*
 * Holds a session id, user id and expiry instant exactly as given, with no checks and no setters.
 */
package t3.access.config.model;

import java.time.Instant;

/**
 * The identity of an Access Manager session: its id, the signed-in user's id and when it ends.
 * Any value may be null when unknown.
 */
public final class SessionConfig {

    private final String sessionId;
    private final String userId;
    private final Instant expiry;

    /**
     * Nothing is validated here, so a caller comparing getExpiry() with the clock must handle null
     * first.
     */
    public SessionConfig(String sessionId, String userId, Instant expiry) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.expiry = expiry;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public Instant getExpiry() {
        return expiry;
    }
}
