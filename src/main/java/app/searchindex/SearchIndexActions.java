/*
 * Runs the create and drop flows for search indexes on one namespace. Creating opens a dialog and
 * samples documents in the background to offer field names, then sends the completed spec to the
 * service. Dropping asks for confirmation first. Both service calls are asynchronous and report
 * their result to the onCreated or onDropped consumer, which do nothing until a caller replaces
 * them.
 */
package app.searchindex;

import com.mongodb.MongoNamespace;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.search.index.SearchIndexService;
import app.search.index.model.SearchIndexInfo;
import app.search.index.model.VectorIndexSpec;
import app.utils.connman.Connection;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.common.util.result.SearchResult;
import t3.utils.swt.SwtUtils;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.mongo.sampling.SampleFetcherImpl;

/** Owns SearchIndexes actions such as creation and drop. */
final class SearchIndexActions {
  /**
   * Number of documents sampled to collect field-name suggestions.
   */
  private static final int SAMPLE_SIZE = 100;
  private final Composite parent;
  private final Supplier<Connection> connectionSupplier;
  private final MongoNamespace namespace;
  private final SearchIndexService searchIndexService;
  /**
   * No-op defaults mean thenAccept always has a consumer, even if no setter is called.
   */
  private Consumer<SearchResult> onCreated = result -> {
  };
  private Consumer<SearchResult> onDropped = result -> {
  };

  SearchIndexActions(Composite parent, Supplier<Connection> connectionSupplier,
      MongoNamespace namespace, SearchIndexService searchIndexService) {
    this.parent = parent;
    this.connectionSupplier = connectionSupplier;
    this.namespace = namespace;
    this.searchIndexService = searchIndexService;
  }

  public void showCreateDialog() {
    var connection = connectionSupplier.get();
    // With no connection the method does nothing; dropIndex and createIndex stop the same way.
    if (connection == null) return;
    var dialog = new CreateSearchIndexDialog(parent.getShell());
    // The connection is fetched again when the dialog completes, not reused from here.
    dialog.addCompletionListener(indexes -> createIndex(indexes));
    // Started before open, so suggestions can arrive while the dialog is showing.
    loadFieldSuggestions(connection, dialog);
    dialog.open();
  }

  public void setOnCreated(Consumer<SearchResult> onCreated) {
    this.onCreated = onCreated;
  }

  public void setOnDropped(Consumer<SearchResult> onDropped) {
    this.onDropped = onDropped;
  }

  public void dropIndex(SearchIndexInfo index, MongoNamespace namespace) {
    var connection = connectionSupplier.get();
    if (connection == null) return;
    String indexName = index.getName();
    String message = "Drop search index '" + indexName + "' from " + namespace.getFullName()
        + "?\n\nThis cannot be undone.";
    // Declining the prompt ends the method without calling the service.
    if (!MessageDialogs.confirmWithPrompt(parent.getShell(), "Drop Search Index", message, "Drop")) return;
    searchIndexService.dropSearchIndexAsync(connection, namespace, indexName).thenAccept(onDropped);
  }

  private void createIndex(VectorIndexSpec indexes) {
    var connection = connectionSupplier.get();
    if (connection == null) return;
    searchIndexService.createSearchIndexesAsync(connection, namespace, indexes).thenAccept(onCreated);
  }

  private void loadFieldSuggestions(Connection connection, CreateSearchIndexDialog dialog) {
    // The callback moves to the UI thread through runOnDisplay before touching the dialog, and any
    // non-null error counts as a failure.
    new SampleFetcherImpl().sample(connection, namespace.getDatabaseName(), namespace.getCollectionName(), SAMPLE_SIZE,
        (field, error) -> SwtUtils.runOnDisplay(parent, () -> dialog.setFields(toFieldNames(field, error != null))));
  }

  private List<String> toFieldNames(DocumentField field, boolean failed) {
    // A failure and a missing result both give an empty list, so the dialog is still updated and
    // simply offers no suggestions.
    if (failed || field == null) {
      Logger.warn("Could not read field names of {0} for search index suggestions",
          namespace.getFullName());
      return List.of();
    }
    return field.getFieldNodes(false).stream().map(FieldNode::getPath).toList();
  }

}
