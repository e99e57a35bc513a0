package t3.access;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.annotation.Nullable;

import t3.common.auth.model.AuthToken;

public class TokenWindow {
    /**
     * Example: for a token expiring at 12:00, validFrom is 11:55, and isExpired turns true from
     * then.
     */
    public static final Duration EXPIRY_MARGIN = Duration.ofMinutes(5);
    public static final Duration REFRESH_MARGIN = Duration.ofMinutes(3);

    private final Instant validFrom;
    private final Instant expiresAt;
    private final ZonedDateTime expiresAtZoned;
    private final Duration duration;

    public TokenWindow(Instant validFrom, Instant expiresAt, Duration duration, ZonedDateTime expiresAtZoned) {
        this.validFrom = validFrom;
        this.expiresAt = expiresAt;
        this.duration = duration;
        this.expiresAtZoned = expiresAtZoned;
    }

    public Instant getValidFrom() {
        return validFrom;
    }

    public Duration getDuration() {
        return duration;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public ZonedDateTime getExpiresAtZoned() {
        return expiresAtZoned;
    }

    /**
     * Creates a TokenWindow based on token expiration information.
     *
     * @param tokenExpiration the token's expiration timestamp
     * @param expiresIn       the token's expires-in value; not used
     * @return a new {@link TokenWindow} instance
     */
    public static TokenWindow create(final Instant tokenExpiration, final long expiresIn) {
        // validFrom holds the expiry moved EXPIRY_MARGIN earlier, not the start of validity.
        // duration is always REFRESH_MARGIN, not the token lifetime.
        final Instant effectiveExpiration = tokenExpiration.minus(EXPIRY_MARGIN);
        return new TokenWindow(
                effectiveExpiration,
                tokenExpiration,
                REFRESH_MARGIN,
                tokenExpiration.atZone(ZoneId.systemDefault())
        );
    }

    /**
     * Builds a TokenWindow from an existing token by reading its JWT payload.
     *
     * @param token the token
     * @return window metadata describing validity/expiry
     */
    public static @Nullable TokenWindow fromToken(AuthToken token) {
        // Returns null when there is no access token. A malformed JWT throws from JwtClaims.
        if (token == null || token.getAccessToken() == null) {
            return null;
        }
        final long expiresIn = token.getExpiresIn();
        final Instant tokenExpiration = new JwtClaims(token.getAccessToken()).getExpiry();
        return create(tokenExpiration, expiresIn);
    }

    /**
     * Checks if the given TokenWindow is expired based on the current time and the window's valid-from instant.
     *
     * @param window TokenWindow describing token validity
     * @return True if expired, otherwise false
     */
    public static boolean isExpired(TokenWindow window) {
        // Compares against validFrom, so a token counts as expired EXPIRY_MARGIN before its real
        // expiry. The window must not be null.
        return Instant.now().isAfter(window.getValidFrom());
    }
}
