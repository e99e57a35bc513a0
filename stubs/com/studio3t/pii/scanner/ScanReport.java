// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

import java.util.List;

/** The outcome of a scan: every field in which personal data was found, in document then field order. */
public record ScanReport(List<Finding> findingsReport, int documentsScanned, int fieldsScanned) {
}
