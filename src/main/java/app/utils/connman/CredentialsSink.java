/*
 * Pair of callbacks that receives what the user entered in a credentials prompt: the secret as a
 * char array and the user name as a String. Both are stored as given and returned by the getters.
 */
package app.utils.connman;

import java.util.function.Consumer;

/**
 * Where the answer to a {@link CredentialsRequest} goes: the secret and the user name typed.
 */
public class CredentialsSink {

    private final Consumer<char[]> passwordConsumer;
    private final Consumer<String> userNameConsumer;

    public CredentialsSink(Consumer<char[]> passwordConsumer, Consumer<String> userNameConsumer) {
        this.passwordConsumer = passwordConsumer;
        this.userNameConsumer = userNameConsumer;
    }

    public Consumer<char[]> getPasswordConsumer() {
        return passwordConsumer;
    }

    public Consumer<String> getUserNameConsumer() {
        return userNameConsumer;
    }
}
