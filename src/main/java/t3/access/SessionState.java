/*
 * Keeps the current SessionSnapshot behind synchronized methods. Each setter copies the three
 * other fields from the current snapshot and replaces it with a new one. Concurrent setters
 * therefore never drop each other's field, and readers get a consistent snapshot.
 */
package t3.access;

import java.time.Instant;

import t3.common.auth.model.AuthToken;

/**
 * Synchronized holder for the Access Manager session snapshot.
 */
public final class SessionState {

    /**
     * Current immutable view of the session. Updated via
     * {@link #setToken(AuthToken)} and helpers.
     */
    private SessionSnapshot snapshot = new SessionSnapshot(null, null, null, null);

    public synchronized SessionSnapshot getSnapshot() {
        return snapshot;
    }

    /**
     * Changing several fields takes several calls. A reader can see a snapshot between them, for
     * example the new token still paired with the old session id.
     */
    public synchronized void setToken(final AuthToken token) {
        final String userId = snapshot.getUserId();
        final String sessionId = snapshot.getSessionId();
        final Instant expiry = snapshot.getExpiry();
        snapshot = new SessionSnapshot(token, userId, sessionId, expiry);
    }

    public synchronized void setSessionId(final String sessionId) {
        final String userId = snapshot.getUserId();
        final AuthToken token = snapshot.getToken();
        final Instant expiry = snapshot.getExpiry();
        snapshot = new SessionSnapshot(token, userId, sessionId, expiry);
    }

    public synchronized void setExpiry(final Instant expiry) {
        final String userId = snapshot.getUserId();
        final AuthToken token = snapshot.getToken();
        final String sessionId = snapshot.getSessionId();
        snapshot = new SessionSnapshot(token, userId, sessionId, expiry);
    }

    public synchronized void setUserId(final String userId) {
        final AuthToken token = snapshot.getToken();
        final String sessionId = snapshot.getSessionId();
        final Instant expiry = snapshot.getExpiry();
        snapshot = new SessionSnapshot(token, userId, sessionId, expiry);
    }

    /**
     * Resets all four fields at once, so the getters then return null and a session check finds no
     * token.
     */
    public synchronized void clear() {
        snapshot = new SessionSnapshot(null, null, null, null);
    }
}
