// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** Thrown by {@link PiiScanner#load()} when the scanner cannot be loaded on this machine. */
public class PiiScannerUnavailableException extends Exception {

    /** Why the scanner could not be loaded. */
    public enum Reason {
        UNSUPPORTED_PLATFORM,
        INITIALISATION_FAILED
    }

    private final Reason reason;

    public PiiScannerUnavailableException(Reason reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public Reason reason() {
        return reason;
    }
}
