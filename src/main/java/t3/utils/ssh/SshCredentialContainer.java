/*
 * Holds the SSH sign-in modes as an enum nested in a class that cannot be instantiated; fromString
 * maps stored text back to a mode.
 */
package t3.utils.ssh;

/**
 * SSH credential kinds: how a user signs in to an SSH tunnel host.
 */
public final class SshCredentialContainer {

    private SshCredentialContainer() {
    }

    /**
     * Password or private key sign-in; stored by name.
     */
    public enum AUTH_MODE {
        PASSWORD,
        PRIVATE_KEY;

        /**
         * The mode with this name (ignoring case); PASSWORD for unknown text.
         */
        public static AUTH_MODE fromString(String text) {
            if (text != null) {
                for (AUTH_MODE mode : values()) {
                    // The text is trimmed and case is ignored, so " private_key " gives
                    // PRIVATE_KEY. Null, blank and unknown text all fall back to PASSWORD.
                    if (mode.name().equalsIgnoreCase(text.trim())) {
                        return mode;
                    }
                }
            }
            return PASSWORD;
        }
    }
}
