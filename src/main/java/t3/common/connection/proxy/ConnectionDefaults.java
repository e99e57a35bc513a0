/*
 * Record with the licence server URL, which getDefaults takes from
 * LicenseServerClient.getServerUrl on each call rather than caching it.
 */
package t3.common.connection.proxy;

import t3.common.license.server.LicenseServerClient;

/**
 * Where the program's online services are reached by default: the licence server URL (the
 * system property {@value LicenseServerClient#URL_PROPERTY} or the product's address).
 */
public record ConnectionDefaults(String licenseServerUrl) {

    public static ConnectionDefaults getDefaults() {
        return new ConnectionDefaults(LicenseServerClient.getServerUrl());
    }
}
