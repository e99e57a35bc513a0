package t3.access;

import java.time.Instant;
import java.util.Optional;

import org.pmw.tinylog.Logger;

import sharing.model.EldeRexConfig;
import t3.access.config.model.SessionConfig;
import t3.access.settings.TokenStore;
import t3.common.account.AccountDetails;
import t3.common.account.AccountDetailsHolder;
import t3.common.auth.model.AuthToken;
import t3.common.core.team.EldeRexService;
import t3.common.license.DisplayInfoProvider;
import t3.common.user.info.ContextItem;

/**
 * Manages the current user session.
 * <p>
 * This class is responsible for holding and managing session tokens, user info
 * and token persistence.
 */
public class SessionManager {

    /**
     * Created eagerly when the class loads, so the stored token is read at that point.
     */
    private static final SessionManager instance = new SessionManager();

    /**
     * Persistent store for the session token.
     */
    private final TokenStore tokenStore;
    /**
     * In-memory holder of the current session state.
     */
    private final SessionState state = new SessionState();
    /**
     * Source of the stored session config.
     */
    private final ConfigStore config = new ConfigStore();

    private SessionManager() {
        tokenStore = TokenStore.getInstance();
        // Session config is applied at startup only when a stored token was found.
        readStoredToken().ifPresent(t -> {
            setToken(t);
            applyStoredConfig();
        });
    }

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Retrieves the current authentication token if it is valid.
     *
     * @return the token if present and valid, otherwise null
     */
    public AuthToken getToken() {
        // An expired token stays in the state but is reported here as null.
        SessionSnapshot snapshot = state.getSnapshot();
        if (!isValid(snapshot)) {
            return null;
        }
        return snapshot.getToken();
    }

    /**
     * Updates the current token and refreshes the session data.
     *
     * @param token the new token
     */
    public void setToken(AuthToken token) {
        state.setToken(token);
        // The signed-in user's team-sharing connection; none without a valid session.
        EldeRexService.getInstance().setConnection(getToken() == null ? null
                : new EldeRexService.TeamConnection(EldeRexConfig.INSTANCE.getEldeRexApiUrl(), true));
        // Reloads sessionId, userId and expiry from the stored config after every token change.
        applyStoredConfig();
    }

    /**
     * Clears the current session data and removes stored token from the TokenStore.
     */
    public void clearSession() {
        // In-memory state is cleared first, so reads from then on report no session.
        state.clear();
        tokenStore.clear();
        EldeRexService.getInstance().setConnection(null);
    }

    /**
     * Persists the current token to the token store if valid.
     */
    public void persistToken() {
        // Expired or incomplete tokens are never persisted.
        SessionSnapshot snapshot = state.getSnapshot();
        if (!isValid(snapshot)) {
            return;
        }
        tokenStore.save(snapshot.getToken());
    }

    /**
     * Retrieves basic user information.
     *
     * @return the {@link DisplayInfoProvider} with user info
     */
    public DisplayInfoProvider getUserInfo() {
        SessionSnapshot snapshot = state.getSnapshot();
        if (!isValid(snapshot)) {
            return DisplayInfoProvider.EMPTY;
        }

        // The JWT is decoded without verifying its signature. A malformed access token throws
        // here.
        JwtClaims jwt = new JwtClaims(snapshot.getToken().getAccessToken());
        return new ContextItem()
                .withEmail(jwt.getEmail())
                .withGivenName(jwt.getGivenName())
                .withFamilyName(jwt.getFamilyName())
                .withUserId(snapshot.getUserId())
                .build();
    }

    /**
     * Retrieves the email address of the current user.
     *
     * @return the email address, or empty string if invalid
     */
    public String getEmail() {
        SessionSnapshot snapshot = state.getSnapshot();
        if (!isValid(snapshot)) {
            return "";
        }

        JwtClaims jwt = new JwtClaims(snapshot.getToken().getAccessToken());
        return jwt.getEmail();
    }

    /**
     * Retrieves the full name of the current user.
     *
     * @return the full name, or empty string if invalid
     */
    public String getFullName() {
        SessionSnapshot snapshot = state.getSnapshot();
        if (!isValid(snapshot)) {
            return "";
        }

        JwtClaims jwt = new JwtClaims(snapshot.getToken().getAccessToken());
        return jwt.getGivenName() + " " + jwt.getFamilyName();
    }

    /**
     * The signed-in user's account details: those of the account sign-in when set, else the email
     * and name of the Access Manager session; null while nobody is signed in.
     */
    public AccountDetails getAccountDetails() {
        AccountDetails details = AccountDetailsHolder.INSTANCE.getAccountDetails();
        if (details != null || !isAuthenticated()) {
            return details;
        }
        return new AccountDetails(getFullName().strip(), getEmail());
    }

    /**
     * Checks whether the current session is authenticated.
     *
     * @return {@code true} if authenticated, {@code false} otherwise
     */
    public boolean isAuthenticated() {
        return getToken() != null;
    }

    /**
     * Retrieves the current user ID from the session state.
     *
     * @return the user ID or {@code null} if not available
     */
    public String getUserId() {
        // Unlike getToken, this getter and the two below return stored values without checking the
        // token, so they can be non-null after expiry.
        return state.getSnapshot().getUserId();
    }

    /**
     * Retrieves the current session ID from the session state.
     *
     * @return the session ID or {@code null} if not available
     */
    public String getSessionId() {
        return state.getSnapshot().getSessionId();
    }

    /**
     * Retrieves the session expiry timestamp from the session state.
     *
     * @return the expiry {@link Instant} or {@code null} if not available
     */
    public Instant getExpiry() {
        return state.getSnapshot().getExpiry();
    }

    /**
     * Validates a session snapshot by checking that it holds a non-expired token with an access token.
     *
     * @param snapshot the session snapshot to validate
     * @return {@code true} when the token is present and usable
     */
    private boolean isValid(SessionSnapshot snapshot) {
        AuthToken token = snapshot.getToken();
        return token != null && !token.isExpired() && token.getAccessToken() != null;
    }

    /**
     * Attempts to read a stored token if available.
     *
     * @return an {@link Optional} containing the token if found, otherwise empty
     */
    private Optional<AuthToken> readStoredToken() {
        return tokenStore.load();
    }

    /**
     * Reads the stored config and updates in-memory fields:
     * sessionId, userId, and expiry time.
     */
    private void applyStoredConfig() {
        // Any failure is logged and swallowed. The previous sessionId, userId and expiry remain,
        // while the token has already been replaced.
        try {
            SessionConfig config = this.config.loadSessionConfig();
            state.setSessionId(config.getSessionId());
            state.setUserId(config.getUserId());
            state.setExpiry(config.getExpiry());
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
