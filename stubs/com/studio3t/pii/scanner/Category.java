// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** Categories of personal data the scanner recognises. */
public enum Category {
    EMAIL,
    PHONE,
    CREDIT_CARD,
    SSN,
    IBAN,
    IP_ADDRESS
}
