// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

/** Describes the scanning engine. */
public record EngineInfo(String engineVersion) {
}
