/*
 * Builds a new Account on each call, preferring the session token over AccountDetailsHolder. The
 * access token is only decoded to read its email and email_verified claims, and the name comes
 * from SessionManager. Without a token, the stored details supply e-mail and user name, and the
 * state is UNKNOWN.
 */
package t3.common.account.model;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import t3.access.SessionManager;
import t3.common.account.AccountDetails;
import t3.common.account.AccountDetailsHolder;
import t3.common.auth.model.AuthToken;

/**
 * The account of the signed-in user: from the cloud session's access token (whose
 * {@code email_verified} claim tells whether the address is verified), else from the account
 * details of the licence sign-in (verification unknown).
 */
public final class AccountManager {

    private static final AccountManager INSTANCE = new AccountManager();

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /** The signed-in user's account, or null while nobody is signed in. */
    public Account getCurrentAccount() {
        AuthToken token = SessionManager.getInstance().getToken();
        if (token != null) {
            // An access token that is not a readable JWT makes JWT.decode throw JWTDecodeException
            // out of this method.
            DecodedJWT jwt = JWT.decode(token.getAccessToken());
            Claim verified = jwt.getClaim("email_verified");
            // An absent claim or a JSON null gives UNKNOWN, and true gives VERIFIED. False, or a
            // non-boolean value for which asBoolean returns null, gives UNVERIFIED.
            VerificationState state = verified.isNull() || verified.isMissing() ? VerificationState.UNKNOWN
                    : Boolean.TRUE.equals(verified.asBoolean()) ? VerificationState.VERIFIED : VerificationState.UNVERIFIED;
            return new Account(jwt.getClaim("email").asString(), SessionManager.getInstance().getFullName(), state);
        }
        AccountDetails details = AccountDetailsHolder.INSTANCE.getAccountDetails();
        return details == null ? null
                : new Account(details.getEmail(), details.getUsername(), VerificationState.UNKNOWN);
    }
}
