/*
 * Describes a single sign-on user by e-mail and domain; it always reports itself as managed and
 * shows both values in its display text.
 */
package t3.common.license.model;

import t3.common.license.DisplayInfoProvider;

/**
 * A user signed in through the organisation's single sign-on; the organisation manages the
 * licence.
 */
public class SsoUserInfo implements DisplayInfoProvider {

    private final String email;
    private final String domain;

    public SsoUserInfo(String email, String domain) {
        this.email = email;
        this.domain = domain;
    }

    public String getEmail() {
        return email;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public String getDisplayInfoString() {
        // A null e-mail or domain is printed as "null" by string concatenation.
        return "User: " + email + " (single sign-on, " + domain + ")";
    }
}
