/*
 * Carries the HTTP status of a refused request; because it is an IOException, it is caught
 * wherever network failures are caught.
 */
package t3.common.license.server;

import java.io.IOException;

/**
 * The licence server answered, but refused the request.
 */
public class LicenseServerException extends IOException {

    private final int statusCode;

    public LicenseServerException(int statusCode, String reason) {
        super(reason);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
