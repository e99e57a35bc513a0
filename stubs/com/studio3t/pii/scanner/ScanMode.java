// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** How much of each document is scanned: FULL walks every field, nested documents and arrays included. */
public enum ScanMode {
    FULL
}
