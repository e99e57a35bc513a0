package com.studio3t.pii.scanner;

/** Describes the scanning engine. */
public record EngineInfo(String engineVersion) {
}
