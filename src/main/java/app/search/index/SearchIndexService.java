/*
 * Runs create, drop and list operations for search indexes on the AppExecutors.BACKGROUND executor
 * and returns each outcome as a future SearchResult. Each internal method catches its own
 * exceptions and turns them into a FailureResult holding an ExceptionHolder. The exceptionally
 * stage in each async wrapper catches anything that still escapes, so failures reach callers as a
 * FailureResult rather than as an exceptional completion. Listing keeps only vector search indexes
 * and reports a disabled search feature as a distinct failure.
 */
package app.search.index;

import com.mongodb.MongoException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.SearchIndexModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.common.util.result.FailureResult;
import t3.common.util.result.SearchResult;
import t3.common.util.result.SuccessResult;
import app.search.index.model.SearchIndexInfo;
import app.search.index.model.VectorIndexSpec;
import t3.utils.concurrent.AppExecutors;
import app.utils.connman.Connection;

public final class SearchIndexService {

  /**
   * Server error code that collectSearchIndexes treats as search being disabled, which it does not
   * log as an error.
   */
  public static final int SEARCH_NOT_ENABLED_CODE = 31082;

  private final Executor executor = AppExecutors.BACKGROUND;

  public CompletableFuture<SearchResult> createSearchIndexesAsync(Connection connection, MongoNamespace namespace, VectorIndexSpec spec) {
    return CompletableFuture
        .supplyAsync(() -> createSearchIndex(connection, namespace, spec), executor)
        .exceptionally(error -> {
          // When the task throws, the error received here is a CompletionException wrapping the
          // real cause, and it is stored unchanged.
          Logger.error(error, "Unexpected failure creating search index on {0}", namespace.getFullName());
          return new FailureResult(new ExceptionHolder(error));
        });
  }

  public CompletableFuture<SearchResult> dropSearchIndexAsync(Connection connection, MongoNamespace namespace, String indexName) {
    return CompletableFuture
        .supplyAsync(() -> dropSearchIndex(connection, namespace, indexName), executor)
        .exceptionally(error -> {
          Logger.error(error, "Unexpected failure dropping search index {0} on {1}", indexName, namespace.getFullName());
          return new FailureResult(new ExceptionHolder(error));
        });
  }

  public CompletableFuture<SearchResult> listSearchIndexesAsync(Connection connection, String databaseName, String collectionName) {
    // The collection lookup runs inside the background task but outside the try block in
    // collectSearchIndexes, so a failure there is handled only by the exceptionally stage.
    return CompletableFuture
        .supplyAsync(() -> collectSearchIndexes(connection.getDatabase(databaseName).getCollection(collectionName)), executor)
        .exceptionally(error -> {
          Logger.error(error, "Unexpected failure listing search indexes for {0}.{1}", databaseName, collectionName);
          return new FailureResult(new ExceptionHolder(error));
        });
  }

  // ──────────────── Internal methods ────────────────

  private SearchResult createSearchIndex(Connection connection, MongoNamespace namespace, VectorIndexSpec spec) {
    try {
      String databaseName = namespace.getDatabaseName();
      String collectionName = namespace.getCollectionName();
      MongoCollection<Document> collection = connection.getDatabase(databaseName).getCollection(collectionName);
      List<SearchIndexModel> models = List.of(spec.toSearchIndexModel());
      // On success the result carries the value returned by the driver's createSearchIndexes call
      // for the single model.
      return new SuccessResult(collection.createSearchIndexes(models));
    } catch (Exception error) {
      Logger.error(error, "Failed to create search index {0} on {1}", spec.getOptionalName().orElse("default"),
          namespace.getFullName());
      return new FailureResult(new ExceptionHolder(error));
    }
  }

  private SearchResult dropSearchIndex(Connection connection, MongoNamespace namespace, String indexName) {
    try {
      MongoCollection<Document> collection =
          connection.getDatabase(namespace.getDatabaseName()).getCollection(namespace.getCollectionName());
      collection.dropSearchIndex(indexName);
      // Dropping returns no value, so the success result carries null.
      return new SuccessResult(null);
    } catch (Exception error) {
      Logger.error(error, "Failed to {0} on {1}", "drop search index", namespace.getFullName());
      return new FailureResult(new ExceptionHolder(error));
    }
  }

  private SearchResult collectSearchIndexes(MongoCollection<Document> collection) {
    try {
      List<SearchIndexInfo> searchIndexes = new ArrayList<>();
      // Iterating sends the command to the server, so a MongoException is raised from this loop.
      for (Document doc : collection.listSearchIndexes()) {
        // Only documents that SearchIndexInfo classes as vector search are kept; other search
        // index types are skipped.
        if (SearchIndexInfo.isVectorSearch(doc)) {
          searchIndexes.add(SearchIndexInfo.fromDocument(doc));
        }
      }
      return new SuccessResult(searchIndexes);
    } catch (MongoException error) {
      if (error.getCode() == SEARCH_NOT_ENABLED_CODE) {
        Logger.warn("Search is not enabled, skipping search indexes for {0}", collection.getNamespace());
        // The dedicated UnsupportedOperationResult payload lets callers tell disabled search apart
        // from a real error, and this case is logged only as a warning.
        return new FailureResult(new UnsupportedOperationResult());
      }
      Logger.error(error, "Failed to list search indexes for {0}", collection.getNamespace());
      return new FailureResult(new ExceptionHolder(error));
    } catch (Exception error) {
      Logger.error(error);
      return new FailureResult(new ExceptionHolder(error));
    }
  }
}
