/*
 * Holds token, user id, session id and expiry in final fields set once by the constructor, and any
 * of them may be null. SessionState swaps in a whole new snapshot on every change, so a caller
 * holding one always sees four values that were stored together.
 */
package t3.access;

import java.time.Instant;

import t3.common.auth.model.AuthToken;

/**
 * Immutable snapshot of session data captured under a lock to ensure thread-safe reads.
 */
public final class SessionSnapshot {
    private final AuthToken token;
    private final String userId;
    private final String sessionId;
    private final Instant expiry;

    public SessionSnapshot(AuthToken token, String userId, String sessionId, Instant expiry) {
        this.token = token;
        this.userId = userId;
        this.sessionId = sessionId;
        this.expiry = expiry;
    }

    public AuthToken getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Instant getExpiry() {
        return expiry;
    }
}
