/*
 * Pairs a source name for messages with the InstantConverter for that source; a null converter is
 * replaced by InstantConverter.UTC, so getDates never returns null.
 */
package t3.veltavio.query;

import t3.veltavio.conversion.InstantConverter;

/**
 * What the conversion of a SQL query's rows needs to know about where they come from: a name for
 * messages and how dates without a zone are read.
 */
public final class ConnectionInfo {

    private final String sourceName;
    private final InstantConverter dates;

    public ConnectionInfo(String sourceName, InstantConverter dates) {
        this.sourceName = sourceName;
        this.dates = dates == null ? InstantConverter.UTC : dates;
    }

    public String getSourceName() {
        return sourceName;
    }

    public InstantConverter getDates() {
        return dates;
    }
}
