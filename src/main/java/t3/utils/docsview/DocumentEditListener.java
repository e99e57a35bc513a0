/*
 * Declares the callbacks a documents view receives: expansion and collapse of nodes, field edits
 * with or without a history context, renames, query results, refresh requests, messages and
 * errors, the end of an operation and the active request. Expansion and collapse are overloaded by
 * node kind (document, object, array), so the static type of the argument picks the handler. The
 * two failure callbacks carry the field, the rejected value or name, and the cause.
 */
package t3.utils.docsview;

import org.eclipse.jface.viewers.TreeViewer;

import app.utils.QueryResult;
import app.utils.docsview.QueryRequest;
import app.utils.document.ArrayField;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.history.model.HistoryContext;

/**
 * What a documents view hears from its views and from the document operations it starts:
 * selection and expansion, edits to apply, results, and the end or failure of operations.
 */
public interface DocumentEditListener {

  void reveal(FieldNode field);

  void onNodeExpanded(DocumentField document, TreeViewer viewer);

  void onNodeExpanded(ObjectField field, TreeViewer viewer);

  void onNodeExpanded(ArrayField field, TreeViewer viewer);

  void onNodeCollapsed(DocumentField document, TreeViewer viewer);

  void onNodeCollapsed(ObjectField field, TreeViewer viewer);

  void onNodeCollapsed(ArrayField field, TreeViewer viewer);

  /** Stores a new value (and type) of a field. */
  void updateValue(FieldNode field, FieldType type, Object value, HistoryContext context);

  /**
   * Two overloads: this one takes no history context, while the one below also takes the context
   * the addition is recorded under, as updateValue does.
   */
  void addKeyValue(NewFieldRequest request);

  void addKeyValue(NewFieldRequest request, HistoryContext context);

  void renameField(FieldNode field, String newName);

  void onSelectionChanged();

  void updateToolbarState();

  /** A query delivered its result. */
  void onResult(QueryResult result, boolean showCount);

  /** Draws a field again after it changed. */
  void refreshField(FieldNode field);

  /** Reloads a document from the database. */
  void refreshDocument(DocumentField document);

  void showErrorMessage(String title, String message);

  void showResultMessage(String title, String message, boolean offerRefresh);

  void showOperationError(String context, Throwable e);

  /** Ends the running operation: the status bar is cleared and the controls are usable again. */
  void onOperationFinished();

  /**
   * Getter and setter for the request the view treats as the one in progress.
   */
  QueryRequest getActiveRequest();

  void setActiveRequest(QueryRequest request);

  void showErrorDetails(String heading, String message, Throwable e);

  void showMessage(String title, String message);

  /**
   * Reports a failed value update with the field, the value that was rejected and the cause;
   * onRenameFailed does the same for a rejected name.
   */
  void onValueUpdateFailed(FieldNode field, Object value, Throwable e);

  void onRenameFailed(FieldNode field, String newName, Throwable e);

  void onViewActivated();

  boolean isBusy();
}
