package app.pii;

/**
 * Internal: a failure to load or warm up the scanner engine, carrying a fixed
 * reason code. Raised by a {@link ScannerLoader} or by
 * {@link ScannerEngine#warmUp()}.
 */
class ScannerLoadException extends Exception {
    /**
     * The reason code is kept apart from the message, so the host can log it as is.
     */
    private final String reason;

    ScannerLoadException(String reason) {
        super(reason);
        this.reason = reason;
    }

    ScannerLoadException(String reason, Throwable cause) {
        super(reason, cause);
        this.reason = reason;
    }

    String getReason() {
        return reason;
    }
}
