package t3.utils.export.sources;

import t3.utils.export.source.ExportSource;

/**
 * A source restricted by a query (the documents a query selects rather than a whole collection).
 */
public interface QuerySource extends ExportSource {
}
