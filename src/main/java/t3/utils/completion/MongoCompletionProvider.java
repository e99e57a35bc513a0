/*
 * Supplies ShellCompletionSource with data bound to the connection, database and collection given
 * at construction. The database and collection listings each return only that single name,
 * whatever argument is passed. Both version methods return the connection's server version. Every
 * document-sampling method ignores its arguments and fetches documents of the fixed collection
 * through DocumentFetcher.findAll, while lastDocument returns an empty DocumentField.
 */
package t3.utils.completion;

import java.util.List;

import org.apache.commons.text.StringEscapeUtils;

import app.utils.CompletionItem;
import app.utils.connman.Connection;
import t3.utils.connman.version.Version;
import app.utils.document.DocumentField;

public class MongoCompletionProvider extends ShellCompletionSource {
	private final Connection connection;
	private final String database;
	private final String collection;
	
	public MongoCompletionProvider(Connection connection, String database, String collection) {
		this.connection = connection;
		this.database = database;
		this.collection = collection;
	}
	
	public String getCollectionName() {
		return this.collection;
	}
	
	@Override
	public List<CompletionItem> listDatabases() {
		return List.of(new CompletionItem(this.database, "database-name"));
	}
	
	@Override
	public Version getVersion(String dbVarName) {
		return connection.getServerVersion();
	}

	@Override
	public Version getDefaultVersion(String dbVarName) {
		return connection.getServerVersion();
	}
	
	@Override
	public List<CompletionItem> listCollections(String dbVarName) {
		return List.of(new CompletionItem(this.collection, "collection-name"));
	}
	
	@Override
	public List<CompletionItem> listCollectionsIn(String databaseName) {
		// The name is escaped into a getSiblingDB expression, but listCollections ignores its
		// argument, so the result is still the single configured collection.
		return listCollections("db.getSiblingDB(\"" + StringEscapeUtils.escapeEcmaScript(databaseName) + "\")");
	}
	
	@Override
	public DocumentField sampleDocumentsOf(String dbCollectionVarName) {
		return fetchDocuments();
	}
	
	@Override
	public DocumentField collectionDocuments(String databaseName, String collectionName) {
		return fetchDocuments();
	}
	
	@Override
	public DocumentField collectionDocumentsIn(String databaseName, String collectionName) {
		return fetchDocuments();
	}
	
	/**
	 * Returns an empty document object.
	 * @return empty document object
	 */
	@Override
	public DocumentField lastDocument() {
		return new DocumentField();
	}	
	
	private DocumentField fetchDocuments() {
		// Each call runs a new query with a fixed limit of ten documents.
		return DocumentFetcher.findAll(this.connection, this.database, this.collection, 10);
	}
}
