/*
 * Groups several sources into one export source, held in an unmodifiable list.
 */
package t3.utils.export.sources;

import java.util.List;

import t3.utils.export.source.ExportSource;

/**
 * Several sources exported together (e.g. collections picked from different databases).
 */
public class MultiSource implements ExportSource {

    private final List<ExportSource> sources;

    public MultiSource(List<ExportSource> sources) {
        // Null becomes an empty list; List.copyOf copies the list and rejects null elements.
        this.sources = sources == null ? List.of() : List.copyOf(sources);
    }

    public List<ExportSource> getSources() {
        return sources;
    }
}
