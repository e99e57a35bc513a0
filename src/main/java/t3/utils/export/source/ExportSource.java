package t3.utils.export.source;

/**
 * Where an export (or a copy) reads its documents from: a collection, a query, an aggregation, a
 * database, a whole server or a selection. Planners tell the kinds apart by type.
 */
public interface ExportSource extends SourceItem {
}
