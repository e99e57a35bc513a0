/*
 * Immutable holder built once per credentials prompt, with the title, the message, the connection
 * the prompt is about and the authentication mode. The answer goes back through a separate
 * CredentialsSink.
 */
package app.utils.connman;

/**
 * A question for credentials asked while connecting: dialog title and message, the connection
 * they are for, and which secret is wanted.
 */
public class CredentialsRequest {

    /**
     * All fields are final and set only by the constructor, so a request can be passed around
     * unchanged.
     */
    private final String title;
    private final String message;
    private final SettingsItem credentialsSource;
    private final AuthenticationMode authenticationMode;

    public CredentialsRequest(String title, String message, SettingsItem credentialsSource,
            AuthenticationMode authenticationMode) {
        this.title = title;
        this.message = message;
        this.credentialsSource = credentialsSource;
        this.authenticationMode = authenticationMode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The connection whose user name is shown in the prompt.
     */
    public SettingsItem getCredentialsSource() {
        return credentialsSource;
    }

    public AuthenticationMode getAuthenticationMode() {
        return authenticationMode;
    }
}
