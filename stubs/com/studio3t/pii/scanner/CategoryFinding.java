// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** One category found in a field's value, with how many matches of it the value holds. */
public record CategoryFinding(Category id, int matches) {
}
