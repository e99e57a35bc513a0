/*
 * Holds the three values of a sign-in answer. isExpired judges expiry from the access token
 * through TokenWindow, not from expiresIn.
 */
package t3.common.auth.model;

import t3.access.TokenWindow;
import t3.common.cloud.auth.AccessToken;

/**
 * The tokens of an Access Manager sign-in: the access token (a JWT that carries the user's claims
 * and its expiry), the refresh token and the lifetime the server announced in seconds.
 */
public class AuthToken implements AccessToken {

    private String accessToken;
    private String refreshToken;
    /**
     * Seconds as announced by the server; isExpired does not use it.
     */
    private long expiresIn;

    public AuthToken() {
    }

    public AuthToken(String accessToken, String refreshToken, long expiresIn) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * True when there is no access token, it can't be read, or it expires within the expiry margin
     * of {@link TokenWindow}.
     */
    public boolean isExpired() {
        try {
            TokenWindow window = TokenWindow.fromToken(this);
            return window == null || TokenWindow.isExpired(window);
        } catch (RuntimeException e) {
            return true;
        }
    }
}
