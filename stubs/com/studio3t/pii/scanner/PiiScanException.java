// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** Thrown by {@link PiiScanner#scan(ScanRequest)} when a request cannot be scanned. */
public class PiiScanException extends RuntimeException {

    /** The kind of scan failure. */
    public enum Kind {
        INVALID_REQUEST,
        UNSUPPORTED_VALUE
    }

    private final Kind kind;

    public PiiScanException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
