/*
 * Carries out document edits for a documents view against MongoDB and mirrors successful edits in
 * the shown document tree. Field edits build a dotted update path from the field's position and
 * filter by the _id of the enclosing document. Writes run on a shared cached thread pool through
 * submit, and most results come back through onUi, so listener calls and tree changes happen on
 * the UI thread. Static helpers convert between the view's FieldNode trees and BSON Documents in
 * both directions, and the text helpers render fields and documents in mongo shell JSON.
 */
package app.utils.docsview;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import app.utils.NamedThread;
import app.utils.connman.Connection;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.history.model.HistoryContext;
import t3.utils.command.CommandBuilder;
import t3.utils.docsview.DocumentsViewHost;
import t3.utils.docsview.dialogs.UpdateScope;
import t3.utils.io.JsonRenderer;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;
import t3.utils.tasks.results.DeleteOutcome;

/**
 * The document operations of a documents view: storing edited values, adding, renaming and
 * removing fields, inserting, reloading, updating and deleting documents, and copying them as
 * text. Each write runs in the background on the view's connection; the view hears the outcome
 * on its UI thread.
 */
public class DocumentOperations {

  /** Creates the operations helper of a view. */
  public interface Factory {
    DocumentOperations create(DocumentsViewHost view);
  }

  /**
   * One pool is shared by every instance; it adds cached threads as operations run at the same
   * time, and the threads are named through NamedThread.
   */
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(NamedThread.factory("Document Operations"));

  private final DocumentsViewHost view;
  /**
   * Used by formatField; formatDocuments builds its own renderer.
   */
  private final JsonRenderer renderer = new JsonRenderer();

  public DocumentOperations(DocumentsViewHost view) {
    this.view = view;
  }

  // ------------------------------------------------------------------ conversions

  /** An object, document or array document as a BSON document. */
  public static Document toDocument(FieldNode node) {
    // Only object nodes contribute children; any other node gives an empty document. Child order
    // is kept because each child is appended in turn.
    Document document = new Document();
    if (node instanceof ObjectField object) {
      for (FieldNode child : (List<FieldNode>) object.getChildren()) {
        document.append(child.getName(), toBson(child));
      }
    }
    return document;
  }

  /** The BSON value of a field: documents for objects, lists for arrays, the value otherwise. */
  public static Object toBson(FieldNode node) {
    if (node == null) {
      return null;
    }
    if (node instanceof ObjectField) {
      return toDocument(node);
    }
    if (node instanceof ArrayField array) {
      List<Object> list = new ArrayList<>();
      for (FieldNode element : (List<FieldNode>) array.getChildList()) {
        list.add(toBson(element));
      }
      return list;
    }
    // An undefined field with no stored value becomes BsonUndefined rather than null, so it is
    // written back as undefined instead of null.
    if (node.getFieldType() == FieldType.UNDEFINED && node.getValue() == null) {
      return new BsonUndefined();
    }
    return node.getValue();
  }

  /** A BSON document as a document tree, keyed by its _id. */
  public static DocumentField fromDocument(Document document) {
    // The root is built with an empty name and "_id"; every top-level entry, _id included, becomes
    // one of its children.
    DocumentField root = new DocumentField("", "_id");
    for (Map.Entry<String, Object> entry : document.entrySet()) {
      root.addChild(toNode(root, entry.getKey(), entry.getValue()));
    }
    return root;
  }

  /** A BSON value as a field of the given parent. */
  public static FieldNode toNode(FieldNode parent, String name, Object value) {
    // Recurses into nested Documents and Lists: a Document becomes an ObjectField, a List an
    // ArrayField whose elements get empty names, and anything else a leaf typed by typeOf. For
    // example, {a: {b: [1, 2]}} becomes object a holding array b with two unnamed leaves.
    if (value instanceof Document document) {
      ObjectField object = new ObjectField(parent, name);
      for (Map.Entry<String, Object> entry : document.entrySet()) {
        object.addChild(toNode(object, entry.getKey(), entry.getValue()));
      }
      return object;
    }
    if (value instanceof List<?> list) {
      // The array is created with its name only and is attached to the parent afterwards through
      // setParent.
      ArrayField array = new ArrayField(name);
      array.setParent(parent);
      for (Object element : list) {
        array.append(toNode(array, "", element));
      }
      return array;
    }
    return new FieldNode(parent, name, typeOf(value), value);
  }

  /** The field type of a BSON value as the driver decodes it; a Pattern is a regex, a byte[] binary. */
  public static FieldType typeOf(Object value) {
    // These two checks come before the general lookup, so Pattern and byte[] values always map to
    // REGEX and BINARY.
    if (value instanceof Pattern) return FieldType.REGEX;
    if (value instanceof byte[]) return FieldType.BINARY;
    return CommandBuilder.typeOf(value);
  }

  /** The value for the update path of a field, e.g. "address.city" or "tags.2". */
  static String updatePath(FieldNode field) {
    return field.getPath();
  }

  /** The _id of the field's document, or null when the document has none. */
  static Object documentId(FieldNode field) {
    // A document node is its own document, and any other field uses its root node; the _id is read
    // through getChildValue. Every single-document write filters on this value.
    DocumentField document = field instanceof DocumentField d ? d : field.getRootNode();
    return document == null ? null : document.getChildValue();
  }

  // ------------------------------------------------------------------ text

  /** The selected field as text: a string as it is, other values in shell syntax. */
  public String formatField(FieldNode field, CopyMode mode) {
    if (field == null) {
      return null;
    }
    // Objects and arrays render whole in shell syntax. A plain string is returned without quotes,
    // so copying "abc" gives abc, while other scalars such as numbers go through the shell
    // formatter.
    if (field instanceof ObjectField || field instanceof ArrayField) {
      return renderer.withFormat(t3.utils.export.ExportFormat.JSON_MONGO_SHELL).render(field, app.utils.TypeHints.NONE).text;
    }
    Object value = field.getValue();
    if (value instanceof String text) {
      return text;
    }
    return renderer.withFormat(t3.utils.export.ExportFormat.JSON_MONGO_SHELL).format(value).text;
  }

  /** The documents in mongo shell JSON, separated by line breaks. */
  public String formatDocuments(List documents) {
    StringBuilder text = new StringBuilder();
    JsonRenderer shell = new JsonRenderer().withFormat(t3.utils.export.ExportFormat.JSON_MONGO_SHELL);
    for (Object document : documents) {
      // A line break goes only between documents, so two documents give two lines with no trailing
      // newline. Each element must be a FieldNode, or the cast fails.
      if (text.length() > 0) {
        text.append('\n');
      }
      text.append(shell.render((FieldNode) document, app.utils.TypeHints.NONE).text);
    }
    return text.toString();
  }

  /**
   * Checks JSON text (a document or an array of documents).
   *
   * @param silent when true, blank text counts as valid
   * @throws JsonParseException2 with the position of the first error
   */
  public boolean validateJson(String json, boolean silent) throws JsonParseException2 {
    // Never returns false: invalid text throws instead, so the boolean only signals success.
    new JsonParser2().validate(json, silent, true);
    return true;
  }

  // ------------------------------------------------------------------ running

  private static MongoCollection<Document> collection(Connection connection, String database, String collection) {
    return connection.getDatabase(database).getCollection(collection);
  }

  /** Runs the work in the background; the outcome is handed to the view's UI thread. */
  private <T> CompletableFuture<T> submit(java.util.concurrent.Callable<T> work) {
    CompletableFuture<T> future = new CompletableFuture<>();
    // The pool task completes the future itself, so the caller gets either the work's result or
    // any throwable, errors included.
    Future<?> running = EXECUTOR.submit(() -> {
      try {
        future.complete(work.call());
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    });
    // Cancelling the returned future interrupts the pool thread through running.cancel(true);
    // normal or failed completion leaves the task alone.
    future.whenComplete((r, e) -> {
      if (future.isCancelled()) {
        running.cancel(true);
      }
    });
    return future;
  }

  private void onUi(Runnable runnable) {
    view.asyncExecOnUiThread(runnable);
  }

  private static Throwable cause(Throwable e) {
    // Futures completed through dependent stages wrap errors in CompletionException; unwrapping
    // shows listeners the underlying exception.
    return e instanceof java.util.concurrent.CompletionException && e.getCause() != null ? e.getCause() : e;
  }

  private boolean checkDocumentId(FieldNode field, String title) {
    // Documents shown without their _id cannot be matched by the _id filter that single-document
    // writes use, so the user is told and nothing is sent.
    if (documentId(field) == null) {
      view.showErrorMessage(title, "The document has no _id field (it may be projected out), so it cannot be changed.");
      return false;
    }
    return true;
  }

  // ------------------------------------------------------------------ field edits

  /**
   * Stores a new value (and type) of a field in its document.
   *
   * @return true when the update was started
   */
  public boolean setValue(Connection connection, String database, String collectionName, DocumentsViewHost listener,
                          FieldNode field, FieldType type, Object value, Optional<HistoryContext> context) {
    // Only a top-level _id is refused; an _id field nested in an object can be edited.
    if (field.isChildOfDocument() && "_id".equals(field.getName())) {
      view.showErrorMessage("Edit Value", "The _id field cannot be changed.");
      return false;
    }
    if (!checkDocumentId(field, "Edit Value")) {
      return false;
    }
    Object id = documentId(field);
    String path = updatePath(field);
    // A FieldNode value, such as an edited object or array, is converted to BSON first, and plain
    // values are stored as given. A field at address.city with value "x" gives {$set:
    // {"address.city": "x"}}.
    Object bsonValue = value instanceof FieldNode node ? toBson(node) : value;
    Document update = new Document("$set", new Document(path, bsonValue));
    // The write is passed to History.update as a callback, together with the filter, the update
    // and the history context; its result is not inspected, only whether it threw.
    submit(() -> t3.history.model.History.update(connection, database, collectionName, new Document("_id", id), update,
        context, () -> collection(connection, database, collectionName).updateOne(Filters.eq("_id", id), update)))
        .whenComplete((result, error) -> onUi(() -> {
          if (error != null) {
            // The listener gets the field's current, still unchanged value along with the
            // unwrapped error.
            listener.onValueUpdateFailed(field, field.getValue(), cause(error));
            return;
          }
          // On success the old node is swapped for one rebuilt from the stored value, so the tree
          // shows the type the value actually has. Parents other than arrays and objects keep the
          // old node. The listener is told about the parent, or about the new node when there is
          // no parent.
          FieldNode parent = field.getParent();
          FieldNode updated = toNode(parent, field.getName(), bsonValue);
          if (parent instanceof ArrayField array) {
            array.replaceChild(field, updated);
          } else if (parent instanceof ObjectField object) {
            object.replace(field, updated);
          }
          listener.onFieldChanged(parent == null ? updated : parent, ChangeKind.VALUE_CHANGED);
          listener.onOperationFinished();
        }));
    return true;
  }

  /**
   * Adds a field (or, inside an array, an element) to the selected document or to all documents
   * the query matches.
   *
   * @param parents   objects to create between parent and the new field
   * @param queryText the view's filter, for the SEARCH_QUERY scope
   * @param confirmer asked before changing all matching documents
   * @return true when the update was started
   */
  public boolean addField(Connection connection, String database, String collectionName, DocumentsViewHost listener,
                          FieldNode parent, List parents, int index, FieldNode field, UpdateScope options,
                          String queryText, Predicate<String> confirmer, Optional<HistoryContext> context) {
    // The dotted path is built from the parent's path (skipped for the document itself), then the
    // names of the intermediate objects, then the new field's name. Parent address, intermediate
    // geo and field lat give address.geo.lat; at document level with no intermediates, field x
    // gives x.
    StringBuilder path = new StringBuilder();
    if (!(parent instanceof DocumentField)) {
      path.append(parent.getPath());
    }
    for (Object between : parents == null ? List.of() : parents) {
      if (path.length() > 0) {
        path.append('.');
      }
      path.append(((FieldNode) between).getName());
    }
    Object bsonValue = toBson(field);
    Document update;
    // Adding straight into an array appends with $push to the array's path and ignores the field's
    // name; with intermediates, the path continues past the array and $set is used.
    if (parent instanceof ArrayField && (parents == null || parents.isEmpty())) {
      update = new Document("$push", new Document(path.toString(), bsonValue));
    } else {
      if (path.length() > 0) {
        path.append('.');
      }
      path.append(field.getName());
      update = new Document("$set", new Document(path.toString(), bsonValue));
    }
    boolean allMatching = options == UpdateScope.SEARCH_QUERY;
    Document filter;
    if (allMatching) {
      try {
        // For SEARCH_QUERY the view's query text becomes the filter; text that does not parse
        // stops here with an error, and a declined confirmation returns false without writing.
        filter = t3.utils.json.JsonParsing.parseFilter(queryText);
      } catch (JsonParseException2 e) {
        view.showErrorMessage("Add Field", "The query is not valid JSON: " + e.getMessage());
        return false;
      }
      if (confirmer != null && !confirmer.test("Add the field to all documents matching " + queryText + "?")) {
        return false;
      }
    } else {
      if (!checkDocumentId(parent, "Add Field")) {
        return false;
      }
      // Otherwise only the parent's document is targeted, by its _id.
      filter = new Document("_id", documentId(parent));
    }
    Document finalFilter = filter;
    submit(() -> allMatching ? collection(connection, database, collectionName).updateMany(finalFilter, update)
        : collection(connection, database, collectionName).updateOne(finalFilter, update))
        .whenComplete((result, error) -> onUi(() -> {
          if (error != null) {
            listener.showOperationError("Add Field", cause(error));
            return;
          }
          // A multi-document update only reports the modified count; the shown tree is left as it
          // is.
          if (allMatching) {
            listener.showResultMessage("Add Field", result.getModifiedCount() + " documents updated.", true);
            return;
          }
          // A single-document update is mirrored locally through attach, and then the parent is
          // reported with KEY_ADDED.
          attach(parent, parents, index, field);
          listener.onFieldChanged(parent, ChangeKind.KEY_ADDED);
          listener.onOperationFinished();
        }));
    return true;
  }

  /** Adds the new field to the shown document, creating the objects on the way. */
  private static void attach(FieldNode parent, List parents, int index, FieldNode field) {
    // Follows the intermediate names from the parent, creating missing ones as ObjectFields under
    // object targets. A missing step under a non-object node leaves target null, and then nothing
    // is attached.
    FieldNode target = parent;
    for (Object between : parents == null ? List.of() : parents) {
      String name = ((FieldNode) between).getName();
      FieldNode next = target.getChild(name);
      if (next == null && target instanceof ObjectField object) {
        next = new ObjectField(object, name);
        object.addChild(next);
      }
      target = next;
    }
    if (target instanceof ArrayField array) {
      array.append(field);
    } else if (target instanceof ObjectField object) {
      // The insert index is clamped to [0, child count]: index 7 with 3 children inserts at 3, and
      // -1 inserts at 0. Array targets always append.
      object.insertAt(Math.max(0, Math.min(index, object.getChildren().size())), field);
    }
  }

  /**
   * Renames a field in its document.
   *
   * @return true when the update was started
   */
  public boolean renameField(Connection connection, String database, String collectionName, DocumentsViewHost listener,
                             FieldNode field, String newName) {
    // Fields anywhere inside an array are refused before anything is sent.
    if (field.getEnclosingArray() != null) {
      view.showErrorMessage("Rename Field", "Fields inside arrays cannot be renamed.");
      return false;
    }
    if (!checkDocumentId(field, "Rename Field")) {
      return false;
    }
    Object id = documentId(field);
    String oldPath = updatePath(field);
    int dot = oldPath.lastIndexOf('.');
    // Only the last path segment is replaced: address.city renamed to town becomes address.town,
    // and top-level city becomes town. $rename then moves the value between the two paths.
    String newPath = dot < 0 ? newName : oldPath.substring(0, dot + 1) + newName;
    String oldName = field.getName();
    submit(() -> collection(connection, database, collectionName)
        .updateOne(Filters.eq("_id", id), new Document("$rename", new Document(oldPath, newPath))))
        .whenComplete((result, error) -> onUi(() -> {
          if (error != null) {
            // The node is renamed only after the server accepted the change; on failure the
            // listener receives the name the field still has.
            listener.onRenameFailed(field, oldName, cause(error));
            return;
          }
          field.setName(newName);
          listener.onFieldChanged(field.getParent() == null ? field : field.getParent(), ChangeKind.FIELD_RENAMED);
          listener.onOperationFinished();
        }));
    return true;
  }

  /**
   * Removes a field from the field's document, or from all documents matching the filter.
   *
   * @param filter the view's filter, or null for the field's document only
   * @return true when the update was started
   */
  public boolean removeField(Connection connection, String database, String collectionName,
                             DocumentsViewHost listener, FieldNode field, Document filter) {
    // The _id check is needed only without a filter, because a filter targets every matching
    // document instead. MongoDB ignores the value given to $unset, so an empty string serves.
    if (filter == null && !checkDocumentId(field, "Remove Field")) {
      return false;
    }
    String path = updatePath(field);
    Document target = filter != null ? filter : new Document("_id", documentId(field));
    Document update = new Document("$unset", new Document(path, ""));
    submit(() -> filter != null ? collection(connection, database, collectionName).updateMany(target, update)
        : collection(connection, database, collectionName).updateOne(target, update))
        .whenComplete((result, error) -> onUi(() -> {
          if (error != null) {
            listener.showOperationError("Remove Field", cause(error));
            return;
          }
          // After a filtered removal only the count is shown; the tree changes only in the
          // single-document case, through onFieldRemoved.
          if (filter != null) {
            listener.showResultMessage("Remove Field", "Field removed from " + result.getModifiedCount()
                + " documents.", true);
            return;
          }
          listener.onFieldRemoved(field);
          listener.onOperationFinished();
        }));
    return true;
  }

  /**
   * Removes one element from an array: the element is replaced by a unique marker and the marker pulled.
   *
   * @return true when the update was started
   */
  public boolean removeElement(Connection connection, String database, String collectionName,
                               DocumentsViewHost listener, ArrayField array, FieldNode element) {
    if (!checkDocumentId(array, "Remove Element")) {
      return false;
    }
    Object id = documentId(array);
    String arrayPath = updatePath(array);
    // Removal by position takes two writes. The element at, say, tags.2 is first set to a freshly
    // generated ObjectId, and then $pull removes array entries equal to that ObjectId. The fresh
    // ObjectId keeps the pull on the overwritten slot rather than on other elements with equal
    // values.
    String elementPath = arrayPath + "." + array.indexOf(element);
    ObjectId marker = new ObjectId();
    submit(() -> {
      MongoCollection<Document> target = collection(connection, database, collectionName);
      target.updateOne(Filters.eq("_id", id), new Document("$set", new Document(elementPath, marker)));
      // The future carries the result of the pull; the first update's result is not checked.
      return target.updateOne(Filters.eq("_id", id), new Document("$pull", new Document(arrayPath, marker)));
    }).whenComplete((result, error) -> onUi(() -> {
      if (error != null) {
        listener.showOperationError("Remove Element", cause(error));
        return;
      }
      // Locally the element is removed at its current index, and the remaining elements are
      // renumbered by reindex.
      array.removeAt(array.indexOf(element));
      array.reindex();
      listener.onFieldChanged(array, ChangeKind.FIELD_REMOVED);
      listener.onOperationFinished();
    }));
    return true;
  }

  // ------------------------------------------------------------------ documents

  /**
   * Inserts a document; the callback gets the error, or null and the document as stored (with
   * its generated _id).
   *
   * @return true when the insert was started
   */
  public boolean insert(Connection connection, String database, String collectionName, DocumentField document,
                        BiConsumer<Throwable, DocumentField> callback) {
    Document bson = toDocument(document);
    // The converted Document is returned after insertOne, which adds a generated _id when it lacks
    // one, so the callback's tree includes the stored _id. Unlike the field edits, this callback
    // is not routed through onUi and runs on the thread that completes the future.
    submit(() -> {
      collection(connection, database, collectionName).insertOne(bson);
      return bson;
    }).whenComplete((stored, error) -> {
      if (error != null) {
        callback.accept(cause(error), null);
      } else {
        callback.accept(null, fromDocument(stored));
      }
    });
    return true;
  }

  /**
   * Loads a document by its _id; the callback gets the document or the error, on the UI thread.
   */
  public QueryRequest fetchDocument(Connection connection, String database, String collectionName, Object id,
                                    DocumentsViewHost listener, BiConsumer<DocumentField, Throwable> callback) {
    // The returned request holds the future so callers can cancel it; the UI-thread handler also
    // returns early once the request is cancelled.
    QueryRequest request = new QueryRequest();
    CompletableFuture<Document> future = submit(() -> collection(connection, database, collectionName)
        .find(Filters.eq("_id", id)).first());
    request.setFuture(future);
    future.whenComplete((document, error) -> onUi(() -> {
      if (request.isCancelled()) {
        return;
      }
      if (error != null) {
        callback.accept(null, cause(error));
      } else if (document == null) {
        // A missing document is reported as an error rather than as a null document.
        callback.accept(null, new Exception("Document wasn't found."));
      } else {
        callback.accept(fromDocument(document), null);
      }
    }));
    return request;
  }

  /**
   * Reloads a shown document from the database and puts the fresh copy in its place.
   *
   * @return the request, or null when the document has no _id
   */
  public QueryRequest reloadDocument(Connection connection, String database, String collectionName,
                                     DocumentField document, DocumentsViewHost listener) {
    // Without an _id nothing is fetched and null is returned.
    Object id = document.getChildValue();
    if (id == null) {
      listener.showErrorMessage("Refresh Document", "The document has no _id field.");
      return null;
    }
    return fetchDocument(connection, database, collectionName, id, listener, (loaded, error) -> {
      // onOperationFinished runs before either outcome is handled, so the listener hears the
      // operation ended whether or not the reload worked.
      listener.onOperationFinished();
      if (error != null) {
        listener.showErrorDetails("Refresh Document", "Couldn't reload the document", error);
      } else {
        listener.onDocumentReplaced(document, loaded);
      }
    });
  }

  /** Updates the documents matching the filter (one or all). */
  public CompletableFuture<UpdateResult> updateDocuments(Connection connection, String database, String collectionName,
                                                         Document filter, Document update, boolean multi,
                                                         boolean upsert, boolean bypassValidation) {
    // Unlike the other writes, the outcome is not routed to the UI thread; the caller handles the
    // returned future. upsert and bypassDocumentValidation go straight into the driver's
    // UpdateOptions.
    UpdateOptions options = new UpdateOptions().upsert(upsert).bypassDocumentValidation(bypassValidation);
    return submit(() -> multi ? collection(connection, database, collectionName).updateMany(filter, update, options)
        : collection(connection, database, collectionName).updateOne(filter, update, options));
  }

  /**
   * Deletes the given documents (by _id), or all documents matching a filter.
   *
   * @param afterDelete gets null on success, otherwise the error; runs on the UI thread
   */
  public void deleteDocuments(Connection connection, String database, String collectionName, Document filter,
                              boolean multi, Consumer<Object> afterDelete) {
    // The delete goes through History.delete with the actual deleteMany or deleteOne as a
    // callback. A RuntimeException is caught and turned into DeleteOutcome.failed, so driver
    // errors arrive as a failed outcome value rather than as an exceptionally completed future.
    // afterDelete is wrapped so that it runs on the UI thread.
    DeleteTaskCallback task = new DeleteTaskCallback(() -> submit(() -> {
      try {
        MongoCollection<Document> target = collection(connection, database, collectionName);
        DeleteResult result = t3.history.model.History.delete(connection, database, collectionName, filter, multi,
            () -> multi ? target.deleteMany(filter) : target.deleteOne(filter));
        return DeleteOutcome.of(result);
      } catch (RuntimeException e) {
        return DeleteOutcome.failed(e);
      }
    }), error -> onUi(() -> afterDelete.accept(error)));
    // run casts the task's future to a CompletableFuture and hands its result to handleResult,
    // with any CompletionException unwrapped to its cause.
    run(task);
  }

  /** Runs a background task and hands it its outcome. */
  static <T> void run(BackgroundTask<T> task) {
    ((CompletableFuture<T>) task.getFuture()).whenComplete((result, error) -> task.handleResult(result,
        error == null ? null : cause(error)));
  }

  // ------------------------------------------------------------------ binary fields

  /** Writes the bytes of a binary field to a file in the background. */
  public void exportBinary(FieldNode field, File file, Consumer<Exception> onError, Runnable onSuccess) {
    Object value = field.getValue();
    // Accepts a driver Binary or a raw byte array; anything else goes to onError on the caller's
    // thread, and no write starts.
    byte[] data = value instanceof Binary binary ? binary.getData() : value instanceof byte[] bytes ? bytes : null;
    if (data == null) {
      onError.accept(new IllegalArgumentException("The field holds no binary data"));
      return;
    }
    // The file is written on the pool, so onSuccess and onError run on that pool thread, not on
    // the UI thread.
    EXECUTOR.execute(() -> {
      try {
        Files.write(file.toPath(), data);
        onSuccess.run();
      } catch (Exception e) {
        Logger.error(e, "Could not write {}", file);
        onError.accept(e);
      }
    });
  }

  /** Reads a file and stores its bytes as the value of a binary field (keeping its subtype). */
  public void importBinary(Connection connection, String database, String collectionName, DocumentsViewHost listener,
                           FieldNode field, File file, Consumer<Exception> onError) {
    EXECUTOR.execute(() -> {
      try {
        byte[] data = Files.readAllBytes(file.toPath());
        // The existing subtype is kept when the field already holds a Binary; otherwise subtype 0
        // is used.
        byte subtype = field.getValue() instanceof Binary binary ? binary.getType() : 0;
        // Once the bytes are read, the update is started from the UI thread because setValue
        // touches the view and the document tree; the status line is set only when setValue
        // started the write.
        onUi(() -> {
          if (setValue(connection, database, collectionName, listener, field, FieldType.BINARY,
              new Binary(subtype, data), Optional.empty())) {
            listener.setStatus("Loading file into '" + field.getPath() + "'", true, false);
          }
        });
      } catch (Exception e) {
        Logger.error(e, "Could not read {}", file);
        // Read errors go to onError on the pool thread.
        onError.accept(e);
      }
    });
  }
}
