// Part of the PII scanner stand-in (see PiiScanner).
package com.studio3t.pii.scanner;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** What to scan (a list of documents as maps) and how. Built with {@link #builder()}. */
public final class ScanRequest {
    private final List<Map<String, Object>> data;
    private final ScanMode scanMode;
    private final ScanType scanType;

    private ScanRequest(Builder builder) {
        this.data = List.copyOf(Objects.requireNonNull(builder.data, "data"));
        this.scanMode = builder.scanMode;
        this.scanType = builder.scanType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Map<String, Object>> data() {
        return data;
    }

    public ScanMode scanMode() {
        return scanMode;
    }

    public ScanType scanType() {
        return scanType;
    }

    /** Builder of {@link ScanRequest}; mode and type default to FULL and REGEX. */
    public static final class Builder {
        private List<Map<String, Object>> data;
        private ScanMode scanMode = ScanMode.FULL;
        private ScanType scanType = ScanType.REGEX;

        private Builder() {
        }

        public Builder data(List<Map<String, Object>> data) {
            this.data = data;
            return this;
        }

        public Builder scanMode(ScanMode scanMode) {
            this.scanMode = Objects.requireNonNull(scanMode, "scanMode");
            return this;
        }

        public Builder scanType(ScanType scanType) {
            this.scanType = Objects.requireNonNull(scanType, "scanType");
            return this;
        }

        public ScanRequest build() {
            return new ScanRequest(this);
        }
    }
}
