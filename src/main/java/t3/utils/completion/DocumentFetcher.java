package t3.utils.completion;

import com.mongodb.MongoExecutionTimeoutException;
import com.mongodb.MongoQueryException;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonValue;
import org.bson.Document;

import app.utils.DocumentValues;
import t3.utils.query.cursor.QueryCursor;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;

/**
 * Retrieves the last documents in a collection and loads them
 * to a {@link DocumentField} object.
 */
public class DocumentFetcher {
	
	/**
	 * Finds documents for the given connection, database and collection,
	 * ordered by descending _id, and returns them as a {@link DocumentField} object.
	 * If the server rejects the ordered query with error code 2, the query is retried
	 * without ordering. On timeout an empty {@link DocumentField} is returned.
	 * 
	 * @param conn MongoDB connection
	 * @param database database
	 * @param collection collection
	 * @param limit max documents to be fetched
	 * @return a {@link DocumentField} object filled with the documents
	 */
	public static DocumentField findAll(Connection conn, String database, String collection, int limit) {
		// The hint names the ascending _id index while the sort is descending; a single-field
		// index serves both directions.
		QueryCursor cursor = null;
		
		BsonValue sort = DocumentValues.toBsonValue(new Document("_id", 1));
		Document dbSort = new Document("_id", -1);
		
		cursor = QueryCursor.create(conn, database, collection)
			.hint(sort)
			.sort(dbSort)
			.limit(limit)
			.maxTime(3000L);
		
		// Calling hasNext forces the query to run, so server errors surface here, before any
		// document is read.
		try {
			cursor.hasNext();
		} catch (MongoQueryException ex) {
			// Only error code 2 triggers a retry without hint or sort. Any other query error code
			// leaves the first cursor in place.
			if (ex.getErrorCode() == 2) {
				cursor = QueryCursor.create(conn, database, collection)
					.limit(limit)
					.maxTime(3000L);
			}
		} catch (MongoExecutionTimeoutException ex) {
			return new DocumentField();
		}
		
		// limit must not be negative, or the ArrayList constructor throws.
		List<Document> list = new ArrayList<>(limit);
		
		try {
			while (cursor.hasNext()) {
				BsonValue nextDocument = cursor.next();
				list.add(QueryCursor.toDocument(nextDocument));
			}
		} catch (MongoExecutionTimeoutException ex) {
			return new DocumentField();
		}
		
		return ShellCompletionSource.buildDocument(list, true);
	}
}
