/*
 * Lists the authentication choices of a connection, each pairing the text shown in the mode combo
 * with the driver mechanism name and whether a password field applies; the Authentication tab
 * reads these to enable its widgets, and the connection stores the chosen value.
 */
package app.utils.connman;

/**
 * The authentication mechanism of a connection, as chosen on the Authentication tab.
 */
public enum AuthMode {
    NONE("None", null, false),
    BASIC("Basic (SCRAM-SHA-256 / SCRAM-SHA-1)", null, true),
    SCRAM_SHA_256("SCRAM-SHA-256", "SCRAM-SHA-256", true),
    SCRAM_SHA_1("SCRAM-SHA-1", "SCRAM-SHA-1", true),
    X509("X.509", "MONGODB-X509", false),
    KERBEROS("Kerberos (GSSAPI)", "GSSAPI", false),
    LDAP("LDAP (PLAIN)", "PLAIN", true),
    AWS("AWS IAM (MONGODB-AWS)", "MONGODB-AWS", true);

    private final String label;
    /**
     * Null for NONE and BASIC, so no mechanism is forced; BASIC leaves the choice between the
     * SCRAM variants to negotiation.
     */
    private final String mechanism;
    private final boolean passwordUsed;

    AuthMode(String label, String mechanism, boolean passwordUsed) {
        this.label = label;
        this.mechanism = mechanism;
        this.passwordUsed = passwordUsed;
    }

    /**
     * The name of the driver's authMechanism (URI option), or null to let the server negotiate.
     */
    public String getMechanism() {
        return mechanism;
    }

    /**
     * True when the mode takes a password (an AWS secret key counts as one).
     */
    public boolean isPasswordUsed() {
        return passwordUsed;
    }

    @Override
    public String toString() {
        // The combo shows this label, e.g. "LDAP (PLAIN)" for LDAP.
        return label;
    }
}
