/*
 * The contract SelectionHandler implements and CursorExportAction inherits. It adds the namespace
 * and the documents themselves to what a SourceItem describes.
 */
package t3.utils.export.core;

import java.util.List;

import org.bson.Document;

import t3.utils.export.source.SourceItem;

/**
 * A source whose documents are already at hand and can't be read again by a query (an open
 * cursor, a selection): the export takes them from here.
 */
public interface ExportAction extends SourceItem {

    /**
     * May fall back to another name when no database was given; see SelectionHandler.
     */
    String getDatabase();

    String getCollection();

    /** The documents to export, in order; reading may consume a cursor, so call it once. */
    List<Document> readDocuments();
}
