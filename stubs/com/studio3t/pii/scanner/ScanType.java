// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** The detection technique: REGEX matches values against regular expressions (with checksums where they exist). */
public enum ScanType {
    REGEX
}
