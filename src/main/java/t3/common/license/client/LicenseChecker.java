/*
 * Probes the licence server from the preferences page. The server URL is taken from
 * ConnectionDefaults once, when the checker is built, so a checker made before the settings change
 * keeps using the old address.
 */
package t3.common.license.client;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import t3.common.connection.proxy.ConnectionDefaults;
import t3.common.license.server.LicenseServerClient;

/**
 * Checks from the preferences that the licence server can be reached with the network settings
 * entered, and that it knows an enterprise single sign on domain.
 */
public class LicenseChecker {

    private final LicenseServerClient client;

    public LicenseChecker() {
        this(ConnectionDefaults.getDefaults());
    }

    public LicenseChecker(ConnectionDefaults defaults) {
        this.client = new LicenseServerClient(defaults.licenseServerUrl());
    }

    /**
     * @throws IOException when the server can't be reached within the timeout or refuses
     */
    public void checkConnection(int timeoutMillis) throws IOException {
        client.checkConnectivity(timeoutMillis);
    }

    /**
     * @throws IOException when the domain is empty, or the server can't be reached or doesn't know
     *         the domain
     */
    public void verifySso(String domain, int timeoutMillis) throws IOException {
        // A null, empty or whitespace-only domain fails at once, without a network call. Otherwise
        // the surrounding spaces are trimmed, so " my-domain " is sent as my-domain.
        if (StringUtils.isBlank(domain)) {
            throw new IOException("Please enter the domain of your identity provider.");
        }
        client.checkSsoDomain(domain.trim(), timeoutMillis);
    }
}
