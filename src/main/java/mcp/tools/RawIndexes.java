package mcp.tools;

import java.util.List;

import org.bson.Document;

/**
 * The index documents of one collection as the server listed them.
 */
record RawIndexes(List<Document> documents, String database, String collection) {
}
