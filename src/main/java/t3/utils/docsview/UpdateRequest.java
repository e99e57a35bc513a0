package t3.utils.docsview;

import org.bson.Document;

/**
 * A parsed update: the filter selecting documents and the update to apply to them.
 */
record UpdateRequest(Document filter, Document update) {
}
