package t3.access;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.time.Instant;

/**
 * Convenience wrapper around auth0's {@link DecodedJWT} to expose commonly used claims.
 */
public class JwtClaims {

    private final DecodedJWT jwt;

    /**
     * Parses the given JWT token and exposes helper accessors for standard claims.
     *
     * @param token the raw JWT string
     */
    public JwtClaims(String token) {
        // JWT.decode only parses the token and does not check its signature. A malformed token
        // throws a JWTDecodeException.
        this.jwt = JWT.decode(token);
    }

    /**
     * Returns the JWT subject ({@code sub} claim), typically the user identifier.
     */
    public String getSubject() {
        // asString returns null for a missing claim, here and in the accessors below.
        return jwt.getClaim("sub").asString();
    }

    /**
     * Returns the token ID ({@code jti} claim).
     */
    public String getTokenId() {
        return jwt.getClaim("jti").asString();
    }

    /**
     * Returns the user's email address if present in the token.
     */
    public String getEmail() {
        return jwt.getClaim("email").asString();
    }

    /**
     * Returns the user's given name ({@code given_name} claim).
     */
    public String getGivenName() {
        return jwt.getClaim("given_name").asString();
    }

    /**
     * Returns the user's family/last name ({@code family_name} claim).
     */
    public String getFamilyName() {
        return jwt.getClaim("family_name").asString();
    }

    /**
     * Returns the JWT expiration time as {@link Instant}.
     */
    public Instant getExpiry() {
        // exp is in epoch seconds, hence ofEpochSecond. The claim must be present, because asLong
        // returns null otherwise and unboxing that throws.
        long exp = jwt.getClaim("exp").asLong();
        return Instant.ofEpochSecond(exp);
    }
}
