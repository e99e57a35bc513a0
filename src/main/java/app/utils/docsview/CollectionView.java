/*
 * Hosts the documents of one collection. The query bar's texts are parsed into a FindQuery, pages
 * of results are read on a daemon thread, and each page is handed back to the UI thread as a
 * QueryResult; counts run the same way. A request object set as the active request ties each
 * background result to the run that started it, so failures of older runs are not shown. The rest
 * of the class maps menu, shortcut and listener calls onto actions inherited from
 * DocumentsViewHost, guarded by the read-only and busy states.
 */
package app.utils.docsview;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.bson.Document;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.pmw.tinylog.Logger;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.CountOptions;

import app.utils.Clipboard2;
import app.utils.ConnectionInfo;
import app.utils.QueryHandle;
import app.utils.QueryResult;
import app.utils.connman.Connection;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.utils.app.AppProxy;
import t3.utils.docsview.CaretPosition;
import t3.utils.docsview.CountPresentation;
import t3.utils.docsview.DocumentsViewHost;
import t3.utils.docsview.EditorRequest;
import t3.utils.docsview.ReadOnlySettings;
import t3.utils.docsview.NoticeMode;
import t3.utils.gui.dialogs.Dialogs;
import t3.utils.json.JsonParsing;
import t3.utils.parsing.JsonParseException2;
import t3.utils.query.model.FindQuery;
import t3.utils.settings.AppSettings;

/**
 * The documents of one collection: a query bar (filter, projection, sort, skip, limit), paging,
 * the tree, table and JSON views, counting, and every document and field action of the context
 * menu, the main menu and the shortcuts. Queries run in the background on the view's connection.
 */
public class CollectionView extends DocumentsViewHost implements ResultsUpdateListener, DocsMenuListener {

  private Text filterText;
  private Text projectionText;
  private Text sortText;
  private Text skipText;
  private Text limitText;
  private Composite queryBar;
  private Runnable visualQueryBuilderToggle;

  /**
   * @param connection the connection of the collection
   */
  public CollectionView(Composite parent, AppProxy appProxy, Connection connection, String database, String collection) {
    super(parent, SWT.NONE, appProxy);
    setConnection(connection);
    this.database = database;
    this.collection = collection;
    // Children stack in one column in creation order: query bar, controls, documents panel, status
    // bar.
    setLayout(new GridLayout(1, false));
    createQueryBar(this);
    createControls(this);
    viewContainer = new DocsViewPanel(this, DocsLayout.DEFAULT, this, new ConnectionInfo());
    // The default view mode and format come from the application settings.
    viewContainer.initWithFormat(true, true, false, AppSettings.getInstance().getViewMode(),
        AppSettings.getInstance().getDefaultFormat());
    viewContainer.setFocusListener(focusHandler);
    // The documents panel is the only child that grabs extra space, so it takes all the height the
    // query bar and status bar leave.
    viewContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    bindViewListeners();
    createStatusBar(this);
    // Each toolbar added to rightComposite raises its GridLayout's column count, so the toolbar
    // gets a column of its own in the same row instead of wrapping below.
    ToolBar tools = new ToolBar(rightComposite, SWT.FLAT);
    ((GridLayout) rightComposite.getLayout()).numColumns++;
    createFindItem(tools);
    ToolBar lockBar = new ToolBar(rightComposite, SWT.FLAT);
    ((GridLayout) rightComposite.getLayout()).numColumns++;
    addReadOnlyItems(createReadOnlyItem(lockBar));
    // The view type selection follows the saved view mode; any mode other than table or JSON
    // selects the tree.
    setViewTypeSelection(switch (AppSettings.getInstance().getViewMode()) {
      case TABLE_VIEW -> DocsViewType.TABLE;
      case JSON_VIEW -> DocsViewType.JSON;
      default -> DocsViewType.TREE;
    });
    // The read-only state is applied without a notice, then the toolbar toggle is set to match it.
    applyReadOnlyState(new ReadOnlySettings(isReadOnly()), NoticeMode.SILENT);
    syncReadOnlyItemState();
  }

  private void syncReadOnlyItemState() {
    // The item may be absent or already disposed.
    if (readOnlyItem != null && !readOnlyItem.isDisposed()) {
      readOnlyItem.setSelection(isReadOnly());
    }
  }

  // ------------------------------------------------------------------ query bar

  private void createQueryBar(Composite parent) {
    // With six columns, the Query label, a filter text spanning four columns and the Run button
    // fill the first row; the remaining labels and texts fill the rows after it.
    queryBar = new Composite(parent, SWT.NONE);
    queryBar.setLayout(new GridLayout(6, false));
    queryBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    filterText = field(queryBar, "Query", "{}", 4);
    Button run = new Button(queryBar, SWT.PUSH);
    run.setText("Run");
    run.addListener(SWT.Selection, e -> runQuery());
    projectionText = field(queryBar, "Projection", "{}", 1);
    sortText = field(queryBar, "Sort", "{}", 1);
    skipText = field(queryBar, "Skip", "0", 1);
    limitText = field(queryBar, "Limit", "0", 2);
  }

  private Text field(Composite parent, String label, String value, int span) {
    new Label(parent, SWT.NONE).setText(label);
    Text text = new Text(parent, SWT.BORDER | SWT.SINGLE);
    text.setText(value);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, span, 1));
    // Enter (default selection) in any query field runs the query from the first page.
    text.addListener(SWT.DefaultSelection, e -> runQuery());
    return text;
  }

  /** Sets the query bar's texts; blank texts mean no filter, projection or sort. */
  public void setQuery(String filter, String projection, String sort, int skip, int limit) {
    // For example, setQuery(null, " ", "{a:1}", -5, 20) shows {}, {}, {a:1}, 0 and 20.
    filterText.setText(filter == null || filter.isBlank() ? "{}" : filter);
    projectionText.setText(projection == null || projection.isBlank() ? "{}" : projection);
    sortText.setText(sort == null || sort.isBlank() ? "{}" : sort);
    skipText.setText(Integer.toString(Math.max(0, skip)));
    limitText.setText(Integer.toString(Math.max(0, limit)));
  }

  /** Shows or hides the query bar. */
  public void setQueryVisible(boolean visible) {
    // exclude makes the GridLayout leave out the hidden bar's space; without it an empty gap would
    // remain.
    queryBar.setVisible(visible);
    ((GridData) queryBar.getLayoutData()).exclude = !visible;
    layout(true, true);
  }

  @Override
  public String getQueryText() {
    return filterText.getText();
  }

  public String getProjection() {
    return projectionText.getText();
  }

  public String getSort() {
    return sortText.getText();
  }

  @Override
  public int getSkip() {
    return parseCount(skipText.getText());
  }

  @Override
  public int getLimit() {
    return parseCount(limitText.getText());
  }

  /**
   * Blank, non-numeric or negative input gives 0: " 25 " gives 25, while "-3" and "abc" give 0. A
   * limit of 0 means no limit when pages are read.
   */
  private static int parseCount(String text) {
    try {
      return Math.max(0, Integer.parseInt(text.trim()));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /** The find query of the query bar. */
  public FindQuery buildQuery() throws JsonParseException2 {
    return FindQuery.forNamespace(getConnection(), database, collection)
        .withQuery(getQueryText(), getProjection(), false).withSort(getSort()).withSkip(getSkip())
        .withLimit(getLimit());
  }

  @Override
  public boolean isIdProjectedOut() {
    try {
      // {_id: 0} and {_id: false} give true; {_id: 1}, a projection without _id, or a projection
      // that does not parse give false.
      Document projection = JsonParsing.parseFilter(getProjection());
      Object id = projection.get("_id");
      return id instanceof Number number ? number.intValue() == 0 : Boolean.FALSE.equals(id);
    } catch (JsonParseException2 e) {
      return false;
    }
  }

  // ------------------------------------------------------------------ running queries

  /** Runs the query from the first page. */
  public void runQuery() {
    // A parse error here is dropped, because runQueryPage parses the same query and shows the
    // error.
    try {
      applyReadOnlyDefault();
    } catch (JsonParseException2 e) {
      // reported by the query run below
    }
    runQueryPage(0);
  }

  @Override
  public void showPage(int offset, int size) {
    // The requested size is not used; the page is read at the offset with the current pageSize.
    runQueryPage(offset);
  }

  @Override
  public void onPageLoaded(int size, int offset) {
    // Same as showPage: the size argument is ignored and the page at offset is read again.
    runQueryPage(offset);
  }

  /** Loads one page of the query's results, starting at the result offset. */
  protected void runQueryPage(int offset) {
    // Only one query runs at a time, and nothing runs without a connection.
    if (busy || getConnection() == null) {
      return;
    }
    FindQuery query;
    try {
      query = buildQuery();
    } catch (JsonParseException2 e) {
      // A broken query is reported with its position and leaves the shown results in place, since
      // clearResults has not run yet.
      Dialogs.showInfo(getShell(), "Query Error", e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
      return;
    }
    // The new request becomes the active one before the worker starts, which makes any earlier
    // request stale.
    QueryRequest request = new QueryRequest(query);
    clearResults();
    setActiveRequest(request);
    setStatus("Loading documents", true, true);
    loading = true;
    awaitingResult = true;
    // pageSize is captured here, so a change during the read does not alter this page.
    int size = pageSize;
    LocalDateTime started = LocalDateTime.now();
    Thread worker = new Thread(() -> {
      long start = System.nanoTime();
      try {
        MongoCollection<Document> target = getConnection().getDatabase(database).getCollection(collection);
        FindIterable<Document> find = query.applyTo(target);
        int limit = query.getLimit();
        // remaining is how many documents the query's limit still allows from this offset; without
        // a limit, the page size alone bounds the page.
        int remaining = limit > 0 ? Math.max(0, limit - offset) : size;
        // The skip adds the query's skip to the page offset. One document more than the page is
        // fetched to learn whether another page exists. For example, limit 120, offset 100 and
        // page 50 give remaining 20, so 21 are fetched; limit 0 and page 50 fetch 51.
        find.skip(query.getSkip() + offset).limit(limit > 0 ? Math.min(size, remaining) + 1 : size + 1);
        DocumentContainer documents = DocumentContainer.createStored(getConnection(), database, collection);
        List<Document> read = new ArrayList<>();
        boolean more = false;
        try (MongoCursor<Document> cursor = find.iterator()) {
          while (cursor.hasNext()) {
            // A cancelled request ends the worker without delivering anything.
            if (request.isCancelled()) {
              return;
            }
            Document next = cursor.next();
            // The extra document stops the loop. more is true when there is no limit, or while the
            // limit still leaves documents past this page. With limit 120 and offset 0, 50 are
            // read and 50 < 120, so more is true; with offset 100, 20 are read and 20 < 20 fails,
            // so more is false.
            if (read.size() >= size || (limit > 0 && read.size() >= remaining)) {
              more = limit <= 0 || read.size() < remaining;
              break;
            }
            read.add(next);
          }
        }
        // with viewer masking on (ScanServices), personal data is hidden before the documents are shown
        for (Document document : app.pii.PiiMasker.maskAll(read)) {
          documents.addField(DocumentOperations.fromDocument(document));
        }
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        boolean hasMore = more;
        // Results reach the widgets only on the UI thread, and onOperationFinished runs after the
        // result has been delivered.
        asyncExecOnUiThread(() -> {
          setQueryTime(started);
          setQueryDuration(duration);
          QueryResult result = new QueryResult(request, documents, offset, offset, duration, hasMore);
          onResult(result, true);
          onOperationFinished();
        });
      } catch (RuntimeException e) {
        // Only runtime exceptions are caught here; the MongoDB driver's exceptions are runtime
        // exceptions.
        Logger.warn(e, "Query on {}.{} failed", database, collection);
        asyncExecOnUiThread(() -> {
          // A failure is shown only while its request is still the active one, so an older run
          // cannot overwrite a newer run's state.
          if (request == getActiveRequest()) {
            showOperationError("Query Failed", e);
          }
        });
      }
    }, "Collection query " + database + "." + collection);
    // Daemon workers do not keep the JVM running when the application exits.
    worker.setDaemon(true);
    worker.start();
  }

  @Override
  protected boolean hasCountSupport() {
    return true;
  }

  @Override
  protected QueryRequest createCountRequest(boolean toDialog, app.utils.CountCallback onComplete) throws Exception {
    // buildQuery runs on the caller's thread, so a parse error is thrown from here before any
    // worker starts.
    FindQuery query = buildQuery();
    QueryRequest request = new QueryRequest();
    Thread worker = new Thread(() -> {
      try {
        CountOptions options = new CountOptions();
        // Skip and limit are set only when positive, so 0 leaves the count unbounded, as 0 means
        // none in the query bar.
        if (query.getSkip() > 0) {
          options.skip(query.getSkip());
        }
        if (query.getLimit() > 0) {
          options.limit(query.getLimit());
        }
        long count = getConnection().getDatabase(database).getCollection(collection)
            .countDocuments(query.getFilter(), options);
        // The callback always runs on the UI thread, with either the count or the error and never
        // both.
        asyncExecOnUiThread(() -> onComplete.onCount(request, count, null));
      } catch (RuntimeException e) {
        asyncExecOnUiThread(() -> onComplete.onCount(request, null, e));
      }
    }, "Count " + database + "." + collection);
    worker.setDaemon(true);
    worker.start();
    // The request is returned at once; the count arrives later through onComplete.
    return request;
  }

  /** Counts the documents of the query and shows the count in a dialog. */
  public void showCountDialog() {
    runCount(CountPresentation.DIALOG);
  }

  // ------------------------------------------------------------------ ColumnResizeListener

  @Override
  public QueryRequest getCurrentQuery() {
    return getActiveRequest();
  }

  @Override
  public void setCurrentQuery(QueryRequest query) {
    setActiveRequest(query);
  }

  @Override
  public boolean isCurrentQuery(QueryRequest query) {
    // Identity check: only the request object set last counts as current, and null never does.
    return query != null && query == getActiveRequest();
  }

  /** A query handle delivered a result for this view: the current page is loaded again. */
  @Override
  public void showResult(QueryHandle handle, boolean append) {
    // The handle and the append flag are not used; the current page is read again from its offset.
    runQueryPage(pageOffset);
  }

  @Override
  public void onQueryFinished() {
    onOperationFinished();
  }

  @Override
  public void onQueryFailed(String error, Throwable cause) {
    showOperationError(error == null ? "Query Failed" : error, cause);
  }

  /** Shows a document read again from the database in place of the shown one with its _id. */
  @Override
  public void onDocumentUpdated(DocumentField document) {
    // Matches by getChildValue equality and replaces the first match only. With no shown
    // container, no document or no match, nothing changes.
    DocumentContainer shown = getDocumentContainer();
    if (shown == null || document == null) {
      return;
    }
    for (Object field : shown.getFields()) {
      DocumentField current = (DocumentField) field;
      if (java.util.Objects.equals(current.getChildValue(), document.getChildValue())) {
        onDocumentReplaced(current, document);
        return;
      }
    }
  }

  @Override
  public void onRowError(String rowKey, String error, Throwable cause) {
    showErrorDetails("Document " + rowKey, error, cause);
  }

  @Override
  public void onFieldAdded(FieldNode node) {
    // A new nested field is reported as a change of its parent, and a top-level one as a change of
    // itself.
    onFieldChanged(node.getParent() == null ? node : node.getParent(), ChangeKind.KEY_ADDED);
  }

  @Override
  public void onFieldValueError(FieldNode field, Object newValue, Throwable error) {
    // The field's current value is passed on with the error; the rejected new value is not passed.
    onValueUpdateFailed(field, field.getValue(), error);
  }

  @Override
  public void onFieldNameError(FieldNode field, String error, Throwable cause) {
    onRenameFailed(field, field.getName(), cause);
  }

  @Override
  public void onFieldWarning(String field, String reason) {
    showMessage("Field '" + field + "'", reason);
  }

  @Override
  public void onSizeComputed(long uncompressedSize, long compressedSize) {
    // The label may be missing or disposed when the size arrives. %,d groups digits by the default
    // locale, for example 1234567 as 1,234,567 in English locales.
    if (statusLabel != null && !statusLabel.isDisposed()) {
      statusLabel.setText(String.format("Size: %,d bytes (%,d bytes on disk)", uncompressedSize, compressedSize));
    }
  }

  // ------------------------------------------------------------------ ResultsUpdateListener

  @Override
  public void onViewChanged() {
    fireStateChanged();
  }

  @Override
  public void updateActions() {
    fireStateChanged();
  }

  @Override
  public boolean isModifiable() {
    // Editing is allowed only when the view is neither read-only nor busy.
    return !isReadOnly() && !isBusy();
  }

  @Override
  public void showTreeView() {
    showTreeView(true);
  }

  @Override
  public void showTableView() {
    showTableView(true);
  }

  @Override
  public void showJsonView() {
    showJsonView(true);
  }

  @Override
  public void viewDocument() {
    viewDocumentJson();
  }

  @Override
  public void insertDocument() {
    openInsertDialog();
  }

  @Override
  public void openUpdateDialog(boolean preselectSearch) {
    updateDocuments(preselectSearch);
  }

  @Override
  public void openRemoveDialog(boolean preselectSearch) {
    showDeleteDialog(preselectSearch);
  }

  /** Same as {@link #openRemoveDialog(boolean)}, for the main menu. */
  public void openDeleteDialog(boolean preselectSearch) {
    showDeleteDialog(preselectSearch);
  }

  @Override
  public void removeDocuments() {
    deleteDocuments();
  }

  @Override
  public void removeDocument() {
    deleteDocuments();
  }

  /** Selects every row of the view on top. */
  @Override
  public void selectAll() {
    // Only the visible view is selected. SWT sends no selection event for a programmatic
    // selectAll, so onSelectionChanged is called to update whatever depends on the selection.
    if (isTreeView()) {
      viewContainer.getTreeView().getViewer().getTree().selectAll();
    } else if (isTableView()) {
      viewContainer.getTableView().getViewer().getTable().selectAll();
    } else if (isJsonView()) {
      viewContainer.getJsonView().getEditor().getTextWidget().selectAll();
    }
    onSelectionChanged();
  }

  /** Opens the selected document in the JSON editor, with the selection the factory computes. */
  @Override
  public void editDocument(Function<EditorContext, DocumentEditor> editorFactory) {
    // The factory's selection start, a character offset into the document text, is turned into the
    // caret's line and column.
    openJsonEditor((Function<EditorRequest, CaretPosition>) request -> {
      DocumentEditor editor = editorFactory.apply(new EditorContext(request.document(), request.text()));
      return caretAt(request.text(), editor.getSelection().start());
    });
  }

  private static CaretPosition caretAt(String text, int offset) {
    int line = 0;
    int lineStart = 0;
    for (int i = 0; i < Math.min(offset, text.length()); i++) {
      if (text.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return new CaretPosition(line, Math.max(0, offset - lineStart));
  }

  // ------------------------------------------------------------------ context menu and main menu

  /** The selection's state, for the View menu. */
  public DocumentState currentSelectionState() {
    return getViewState();
  }

  public boolean isTreeViewActive() {
    return isTreeView();
  }

  public boolean isTableViewActive() {
    return isTableView();
  }

  public boolean isJsonViewActive() {
    return isJsonView();
  }

  /** The view type picked in the view type combo. */
  public DocsViewType getSelectedView() {
    return getSelectedViewType();
  }

  public void activateTreeView() {
    showTreeView(true);
  }

  public void activateTableView() {
    showTableView(true);
  }

  public void activateJsonView() {
    showJsonView(true);
  }

  /** Lays the documents panel out again. */
  public void reloadView() {
    // Does nothing before the panel exists or after it is disposed.
    if (viewContainer != null && !viewContainer.isDisposed()) {
      viewContainer.layout(true, true);
    }
  }

  /** Checks the query before a refresh; a broken query is reported and the refresh is skipped. */
  public void prepareRefresh() {
    try {
      // Only parses the query; a parse error is shown with its line and column, and the method
      // returns normally either way.
      buildQuery();
    } catch (JsonParseException2 e) {
      Dialogs.showInfo(getShell(), "Query Error", e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn());
    }
  }

  /** Clears the query and shows all documents. */
  public void showAll() {
    // Resets all query fields to their empty defaults and reruns from the first page.
    setQuery("{}", "{}", "{}", 0, 0);
    runQuery();
  }

  /** The connection the view's actions run in. */
  public Connection getSession() {
    return getConnection();
  }

  public void editFieldValue() {
    editValue();
  }

  public void editElementValue() {
    editValue();
  }

  public void removeField() {
    removeSelectedField();
  }

  /** Removes every selected field from its document after one confirmation. */
  public void removeSelectedFields() {
    // Returns before any selection is read when the view is read-only.
    if (isBlockedByReadOnly("document modification")) {
      return;
    }
    List<FieldNode> fields = new ArrayList<>();
    for (Object element : viewContainer.getSelection()) {
      // Whole documents are DocumentFields and are left out; only fields inside documents are
      // collected.
      if (element instanceof FieldNode field && !(field instanceof DocumentField)) {
        fields.add(field);
      }
    }
    // Nothing happens if no field is selected or the user declines; one confirmation covers all
    // the fields.
    if (fields.isEmpty() || !Dialogs.confirmWithButton(getShell(), "Remove Fields",
        "Remove the " + fields.size() + " selected fields?", "Remove")) {
      return;
    }
    for (FieldNode field : fields) {
      // Array elements are removed through their array, and every other field through removeField.
      if (field.isChildOfArray() && field.getParent() instanceof app.utils.document.ArrayField array) {
        getDocumentOperations().removeElement(getConnection(), database, collection, this, array, field);
      } else {
        getDocumentOperations().removeField(getConnection(), database, collection, this, field, null);
      }
    }
  }

  public void renameField() {
    renameSelectedField();
  }

  public void addFieldOrElement() {
    addFieldToSelection();
  }

  public void addFieldValue() {
    addFieldToSelection();
  }

  public void addFieldColumn() {
    addTableColumn();
  }

  public void exportBinaryField() {
    exportBinary();
  }

  public void importBinaryField() {
    importBinary();
  }

  public void deleteDocument() {
    deleteDocuments();
  }

  public void editDocument() {
    editDocumentJson();
  }

  public void copyValues(CopyMode mode) {
    copySelection(mode);
  }

  public void copyDocument() {
    copyDocuments();
  }

  /** Copies the path of the selected field, e.g. "address.city". */
  public void copyFieldPath() {
    FieldNode field = viewContainer.getSelectedField();
    if (field != null) {
      Clipboard2.copyText(field.getPath());
    }
  }

  /** Copies the selected documents (or the selected cell's document) as CSV or for Excel. */
  public void runCopy(CopyFormat format, boolean withHeaders) {
    // In the table view, a selected cell takes precedence over selected documents.
    if (isTableView() && viewContainer.getTableView().getSelectedCell().isPresent()) {
      copyCell(format, withHeaders);
      return;
    }
    List documents = viewContainer.getSelectedDocuments();
    // No selected documents means nothing is copied; the format's feature must also pass the
    // feature check before anything is copied.
    if (!documents.isEmpty() && app.utils.Features.checkFeature(getShell(), format.feature())) {
      Clipboard2.copyText(format.format(documents, withHeaders));
    }
  }

  public void stepIntoColumn() {
    if (isTableView()) {
      viewContainer.getTableView().stepIntoColumn();
    }
  }

  public void stepIntoCell() {
    if (isTableView()) {
      viewContainer.getTableView().stepIntoCell();
    }
  }

  public void stepOut() {
    if (isTableView()) {
      viewContainer.getTableView().stepOut();
    }
  }

  /** Shows the embedded fields of the selected object column, or hides them again. */
  public void toggleEmbeddedFields() {
    // Only the table view has embedded columns; a collapsed selected column is expanded, and any
    // other selected column is collapsed.
    if (!isTableView()) {
      return;
    }
    if (viewContainer.getTableView().isSelectedColumnCollapsed()) {
      expandSelectedEmbedded();
    } else {
      collapseSelectedEmbedded();
    }
  }

  /** Lets the tab holding this view open its visual query builder from the context menu. */
  public void setVisualQueryBuilderToggle(Runnable toggle) {
    this.visualQueryBuilderToggle = toggle;
  }

  public void toggleVisualQueryBuilder() {
    // Without a toggle from the containing tab, the query bar is shown or hidden instead.
    if (visualQueryBuilderToggle != null) {
      visualQueryBuilderToggle.run();
    } else {
      setQueryVisible(!queryBar.getVisible());
    }
  }

  public void refreshDocument() {
    refreshSelectedDocument();
  }

  public void showUpdateDialog(boolean preselectSearch) {
    updateDocuments(preselectSearch);
  }

  /**
   * Deletes the documents matching a filter entered in a dialog (the query, or the selected
   * documents), after confirmation.
   */
  public void showDeleteDialog(boolean preselectSearch) {
    // Nothing opens in read-only mode or while another operation runs.
    if (isBlockedByReadOnly("deleting documents") || isBusy()) {
      return;
    }
    String selection = selectionFilter();
    // The dialog starts with the query text when asked to, or when no selected document has an id;
    // otherwise it starts with a filter on the selected ids.
    String initial = preselectSearch || selection.isEmpty() ? getQueryText() : selection;
    // The validator returns null for text that parses, which enables OK, and otherwise returns the
    // parse message with its position.
    InputDialog dialog = new InputDialog(getShell(), "Delete Documents",
        "Delete the documents matching this query:", initial, text -> {
          try {
            JsonParsing.parseFilter(text);
            return null;
          } catch (JsonParseException2 e) {
            return e.getMessage() + " at line " + e.getLine() + ", col " + e.getColumn();
          }
        });
    if (dialog.open() != Window.OK) {
      return;
    }
    Document filter;
    try {
      // Parsed again from the accepted text; the validator already rejected unparsable input, so
      // the catch only returns.
      filter = JsonParsing.parseFilter(dialog.getValue());
    } catch (JsonParseException2 e) {
      return;
    }
    // An empty filter matches every document, so it needs its own confirmation before the usual
    // one.
    if (filter.isEmpty() && !Dialogs.confirmWithButton(getShell(), "Delete Documents",
        "You have specified an empty query. This will delete all documents in your collection!",
        "Delete all documents")) {
      return;
    }
    if (!Dialogs.confirmWithButton(getShell(), "Delete Documents", "Delete all documents matching " + dialog.getValue()
        + "?", "Delete")) {
      return;
    }
    setStatus("Deleting documents", true, false);
    // The callback calls onOperationFinished first, then shows the error or refreshes the results.
    getDocumentOperations().deleteDocuments(getConnection(), database, collection, filter, true, error -> {
      onOperationFinished();
      if (error != null) {
        showOperationError("Delete Documents", (Throwable) error);
      } else {
        refresh();
      }
    });
  }

  private String selectionFilter() {
    // Collects the _id values of the selected documents, skipping documents without one; if none
    // has an id, the result is the empty string.
    List ids = new ArrayList<>();
    for (Object document : viewContainer.getSelectedDocuments()) {
      Object id = ((DocumentField) document).getChildValue();
      if (id != null) {
        ids.add(id);
      }
    }
    if (ids.isEmpty()) {
      return "";
    }
    t3.utils.io.JsonRenderer renderer = new t3.utils.io.JsonRenderer();
    if (ids.size() == 1) {
      // One id gives { "_id" : X }; several give an $in list, with the renderer's line breaks
      // turned into spaces so the filter stays on one line.
      return "{ \"_id\" : " + renderer.format(ids.get(0)).text + " }";
    }
    return "{ \"_id\" : { \"$in\" : " + renderer.format(ids).text.replace('\n', ' ') + " } }";
  }
}
