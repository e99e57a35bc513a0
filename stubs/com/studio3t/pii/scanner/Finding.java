// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

import java.util.List;

/**
 * The personal data found in one field: its JSON-pointer path within the document (e.g. {@code /email},
 * {@code /address/street}, {@code /phones/0}), the index of the document in the request, and the categories.
 */
public record Finding(int document, String path, List<CategoryFinding> categories) {
}
