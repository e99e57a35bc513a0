/*
 * Hosts a tree, a table and a JSON view of the same documents in one StackLayout and shows one at
 * a time. After construction only the listeners exist, so one of the init methods must run before
 * any other call; it creates the three views and chooses the first visible one. Document changes,
 * focus listeners and enabling are pushed to the views. Selection, row and filter queries go to
 * whichever view is on top, with empty fallbacks when none is. The show methods switch the top
 * control, relayout, notify the update listener and then run every callback registered through
 * addOnViewChange.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.pmw.tinylog.Logger;

import app.utils.ConnectionInfo;
import app.utils.DragDataSource;
import app.utils.document.ArrayDocumentField;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import t3.utils.export.ExportFormat;
import app.utils.gui.EditableView;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class DocumentsView extends Composite {
  protected ConnectionInfo context;
  protected ResultsUpdateListener     updateListener;
  protected DocsMenuListener     menuListener;
  protected Composite           container      = null;
  protected StackLayout         stackLayout    = null;
  protected DocumentContainer          document       = null;
  protected HoverCanvas        treeView;
  protected DocsTableView       tableView;
  protected JsonDocumentsView   jsonView;
  /**
   * Editable flag from the last init call, reported by getEditable; the table view receives the
   * same value when it is created.
   */
  private boolean               editable;
  protected FocusListener       focusListener  = null;

  /**
   * Only the table and tree views are locked or unlocked, and each is skipped when disposed; the
   * JSON view is not touched.
   */
  public void setLocked(final boolean b) {
    final DocsTableView tableView = this.getTableView();
    if (!SwtUtils.isDisposed(tableView)) {
      tableView.setLocked(b);
    }
    final HoverCanvas treeView = this.getTreeView();
    if (!SwtUtils.isDisposed(treeView)) {
      treeView.setLocked(b);
    }
  }

  /**
   * Callbacks from addOnViewChange. Nothing removes them, so each one runs again after every later
   * switch made by a show method.
   */
  private List<Runnable> pendingActions = new LinkedList<>();

  public void addOnViewChange(final Runnable runnable) {
    this.pendingActions.add(runnable);
  }

  public DocumentsView(final Composite parent,
      final DocsMenuListener contextChangeListener,
      final ResultsUpdateListener updateListener,
      final ConnectionInfo context) {
    // Only stores the listeners and context; the child views stay null until an init method calls
    // initViews.
    super(parent, 0);
    this.updateListener = updateListener;
    this.menuListener = contextChangeListener;
    this.context = context;
  }

  private void initViews(final boolean keepOrder,
      final boolean keepFormat, final boolean editable,
      final boolean sampleMode, final DocumentViewMode tableView) {
    this.setLayout(GridLayoutBuilder.create().build());
    this.container = new Composite(this, 0);
    // grab(true, true) lets the stack container take all spare space of this composite.
    this.container.setLayoutData(GridDataBuilder.create().align(4, 4)
        .span(1, 1).grab(true, true).build());
    this.stackLayout = new StackLayout();
    this.container.setLayout(this.stackLayout);
    this.treeView = this.createTreeView(this.container, keepOrder,
        keepFormat, sampleMode);
    this.editable = editable;
    this.tableView = this.createTableView(this.container,
        keepOrder, keepFormat, editable, sampleMode);
    this.jsonView = this.createJsonView(this.container);
    // Each view's inner control is tagged with an identifier under a shared data key; this needs
    // the views created just above.
    this.treeView.getTreeControl().setData("@@_3T_COMPONENT_ID_@@",
        "COLLECTION_VIEW_RESULTS_TREE_VIEW_TREE");
    this.jsonView.getEditor()
        .getViewer()
        .getTextWidget()
        .setData("@@_3T_COMPONENT_ID_@@",
            "COLLECTION_VIEW_RESULTS_JSON_VIEW_EDITOR");
    // The selected fields of the tree or the table are dragged (as a DragDataStore key) into the visual query builder.
    for (final Control control : new Control[] {this.treeView.getTreeControl(), this.tableView.getViewer().getTable()}) {
      // The drag payload is computed when the drag starts. It is the selected rows when the tree
      // is on top; otherwise it is the table's single selected field as a one-element list, or
      // null when it has none.
      final DragSource source = new DragSource(control, DND.DROP_COPY | DND.DROP_MOVE);
      source.setTransfer(new Transfer[] {TextTransfer.getInstance()});
      source.addDragListener(new DragDataSource(() -> this.isTreeVisible() ? this.getSelectedRows()
          : this.tableView.getSelectedField() == null ? null : List.of(this.tableView.getSelectedField())));
    }
    // Any mode other than TABLE_VIEW or JSON_VIEW starts on the tree. This first choice does not
    // notify the update listener, run pending actions or load the JSON text.
    switch (tableView) {
    case TABLE_VIEW:
      this.stackLayout.topControl = this.tableView;
      break;
    case JSON_VIEW:
      this.stackLayout.topControl = this.jsonView;
      break;
    default:
      this.stackLayout.topControl = this.treeView;
      break;
    }
  }

  public void initWithFormat(final boolean keepOrder,
      final boolean keepFormat, final boolean sampleMode,
      final DocumentViewMode viewMode, final ExportFormat format) {
    this.initViews(keepOrder, keepFormat, true, sampleMode, viewMode);
    this.jsonView.setFormat(format);
    // Only the pure multiline JSON format adds the pure-JSON hint entry to the JSON view's menu.
    if (format == ExportFormat.JSON_PURE_MULTILINE) {
      this.setFormatOption(
          t3.eldanex.gui.hints.HintKey.PURE_JSON_FORMAT_SELECTED,
          JsonDocumentsView.PURE_JSON_HINT);
    }
    Logger.debug("init with " + format);
  }

  public void initTreeView(final boolean keepOrder,
      final boolean keepFormat, final boolean sampleMode) {
    // Always editable; initTree below lets the caller choose.
    this.initViews(keepOrder, keepFormat, true, sampleMode, DocumentViewMode.TREE_VIEW);
  }

  public void initTree(final boolean keepOrder,
      final boolean keepFormat, final boolean sampleMode,
      final boolean editable) {
    this.initViews(keepOrder, keepFormat, editable, sampleMode, DocumentViewMode.TREE_VIEW);
  }

  /**
   * Forwards only to the three child views. Because super is not called, the composite's own
   * enabled state stays as it was.
   */
  @Override
  public void setEnabled(final boolean b) {
    this.treeView.setEnabled(b);
    this.tableView.setEnabled(b);
    this.jsonView.setEnabled(b);
  }

  protected HoverCanvas createTreeView(final Composite parent,
      final boolean keyOrder, final boolean keepFormat,
      final boolean sampleMode) {
    // Assigns the field as well as returning it; initViews then assigns the same instance again.
    return (this.treeView = new HoverCanvas(parent,
        this.menuListener, this.updateListener, this.context,
        keyOrder, keepFormat, sampleMode));
  }

  protected DocsTableView createTableView(final Composite parent,
      final boolean keyOrder, final boolean keepFormat,
      final boolean editable, final boolean sampleMode) {
    return (this.tableView = new DocsTableView(
        parent, this.menuListener, this.updateListener, this.context,
        keyOrder, keepFormat, editable, sampleMode));
  }

  protected JsonDocumentsView createJsonView(
      final Composite composite) {
    // Unlike the two factories above, this one leaves assigning jsonView to initViews.
    return new JsonDocumentsView(composite, 0, this.updateListener, this.context);
  }

  public ResultsUpdateListener getUpdateListener() {
    return this.updateListener;
  }

  public void setUpdateListener(
      final ResultsUpdateListener localUpdateListener) {
    this.updateListener = localUpdateListener;
  }

  public DocumentContainer getDocument() {
    return this.document;
  }

  public void setFocusListener(final FocusListener focusListener) {
    this.focusListener = focusListener;
    // Needs the views from an init call; before that these calls fail on null.
    this.treeView.setFocusListener(this.focusListener);
    this.tableView.setFocusListener(this.focusListener);
    this.jsonView.setFocusListener(this.focusListener);
  }

  public void setDocument(final DocumentContainer container) {
    this.document = container;
    this.treeView.setDocument(this.document);
    // When the container's first field is an array, the table gets that array field instead of the
    // container.
    if (this.document.getField(0) instanceof ArrayDocumentField) {
      this.tableView.setDocument((ArrayDocumentField) this.document.getField(0));
    } else {
      this.tableView.setDocument(container);
    }
    // The JSON view is refreshed only while visible; otherwise showJsonView loads it when it comes
    // to the top.
    if (this.isJsonVisible()) {
      this.jsonView.showDocuments(this.document, false);
    }
  }

  public void setSelection(final FieldNode fieldNode) {
    this.tableView.setSelection(fieldNode);
  }

  public HoverCanvas getTreeView() {
    return this.treeView;
  }

  public DocsTableView getTableView() {
    return this.tableView;
  }

  public JsonDocumentsView getJsonView() {
    return this.jsonView;
  }

  public boolean isTreeVisible() {
    // A disposed view never counts as visible, so after disposal all three checks can be false and
    // the dispatching methods fall back.
    return !this.treeView.isDisposed()
        && (this.stackLayout.topControl == this.treeView);
  }

  public boolean isTableVisible() {
    return !this.tableView.isDisposed()
        && (this.stackLayout.topControl == this.tableView);
  }

  public boolean isJsonVisible() {
    return !this.jsonView.isDisposed()
        && (this.stackLayout.topControl == this.jsonView);
  }

  private void runPendingActions() {
    this.pendingActions.forEach(Runnable::run);
  }

  public void showTreeView() {
    // Returning early on the current view keeps the listener and pending actions from firing
    // without a real switch.
    if (this.isTreeVisible()) {
      return;
    }
    this.stackLayout.topControl = this.treeView;
    this.treeView.getTreeControl().setFocus();
    // StackLayout shows a new topControl only after layout is called; the listener is notified
    // after that.
    this.container.layout(true);
    this.updateListener.onViewChanged();
    this.updateListener.updateActions();
    this.runPendingActions();
  }

  public void showTableView() {
    if (this.isTableVisible()) {
      return;
    }
    this.stackLayout.topControl = this.tableView;
    this.container.layout(true);
    this.updateListener.onViewChanged();
    this.updateListener.updateActions();
    this.runPendingActions();
  }

  public void showJsonView() {
    if (this.isJsonVisible()) {
      return;
    }
    // Documents are loaded before the JSON view becomes visible, because setDocument skips it
    // while it is hidden; with no document nothing is loaded.
    if (this.document != null) {
      this.jsonView.showDocuments(this.document, true);
    }
    this.stackLayout.topControl = this.jsonView;
    this.container.layout(true);
    this.updateListener.onViewChanged();
    this.updateListener.updateActions();
    this.runPendingActions();
  }

  /**
   * Null when no view is on top, for example after all three are disposed.
   */
  @Nullable
  public final DocsViewType getViewType() {
    if (this.isTreeVisible()) {
      return DocsViewType.TREE;
    }
    if (this.isTableVisible()) {
      return DocsViewType.TABLE;
    }
    if (this.isJsonVisible()) {
      return DocsViewType.JSON;
    }
    return null;
  }

  @Nullable
  public EditableView getActiveView() {
    if (this.isTreeVisible()) {
      return this.treeView;
    }
    if (this.isTableVisible()) {
      return this.tableView;
    }
    if (this.isJsonVisible()) {
      return this.jsonView;
    }
    return null;
  }

  public void setActiveEditable(final boolean editable) {
    final EditableView activeView = this.getActiveView();
    if (activeView != null) {
      activeView.finishEditing();
      // The requested flag can only narrow editing. A view that is not editable stays so even when
      // true is passed, while false always turns editing off; pending edits are finished first.
      activeView.setEditable(editable && activeView.isEditable());
    }
  }

  public void replaceDocument(final DocumentField fieldNode,
      final DocumentField value) {
    // The old field is found by indexOf. A negative index means it is gone: the user gets a
    // warning and nothing is changed.
    final int index = this.document.indexOf(fieldNode);
    if (index < 0) {
      MessageDialogs
          .showWarningMessage(
              this.getShell(),
              "Refresh View",
              "Couldn't find previously read document to refresh.\nConsider manually refreshing the current view to see updates.");
      return;
    }
    Logger.debug("Replacing document at " + index);
    // The container, tree and table are updated in that order; the JSON text is updated only while
    // it is visible.
    this.document.setField(index, value);
    this.treeView.replaceDocument(fieldNode, value);
    this.tableView.updateDocument(value);
    if (this.isJsonVisible()) {
      this.jsonView
          .refreshDocuments(this.document, value);
    }
  }

  public void updateResult(final FieldNode node) {
    this.treeView.updateResult(node);
    this.tableView.updateResult(node);
  }

  public void updateResultDetails(final FieldNode e,
      final ChangeKind changeKind) {
    this.treeView.updateResultDetails(e);
    this.tableView.updateResultDetails(e, changeKind);
  }

  public void applyDocument(final DocumentField newRoot) {
    this.treeView.applyDocument(newRoot);
    this.tableView.applyDocument(newRoot);
    if (this.isJsonVisible()) {
      // The JSON text is rebuilt from the held document, not from newRoot; newRoot is then
      // revealed only when non-null.
      this.jsonView.showDocuments(this.document, true);
      if (newRoot != null) {
        this.jsonView.revealDocument(newRoot);
      }
    }
  }

  /**
   * Only the tree and table are asked. With the JSON view on top this returns null, unlike
   * getCurrentDocument.
   */
  public FieldNode getSelectedDocument() {
    if (this.isTreeVisible()) {
      return this.treeView.getSelectedDocument();
    }
    if (this.isTableVisible()) {
      return this.tableView.getSelectedDocument();
    }
    return null;
  }

  public List getSelectedRows() {
    if (this.isTreeVisible()) {
      return this.treeView.getSelectedRows();
    }
    if (this.isTableVisible()) {
      return this.tableView.getSelectedRows();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getSelectedRows();
    }
    // Empty list when no view is on top; getCheckedRows and getRows below use the same fallback.
    return new ArrayList();
  }

  public FieldNode getCurrentDocument() {
    if (this.isTreeVisible()) {
      // For the tree, the selected document stands as the current one.
      return this.treeView.getSelectedDocument();
    }
    if (this.isTableVisible()) {
      return this.tableView.getCurrentDocument();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getCurrentDocumentSource();
    }
    return null;
  }

  public DocumentField getCurrentDocumentSource() {
    if (this.isJsonVisible()) {
      return this.jsonView.getCurrentDocumentSource();
    }
    // Outside the JSON view, the root node of the selected document is returned, so a selected
    // nested field still yields its root.
    final FieldNode currentDocument = this.getSelectedDocument();
    if (currentDocument != null) {
      return currentDocument.getRootNode();
    }
    return null;
  }

  public List getCheckedRows() {
    if (this.isTreeVisible()) {
      return this.treeView.getCheckedRows();
    }
    if (this.isTableVisible()) {
      return this.tableView.getCheckedRows();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getCheckedRows();
    }
    return new ArrayList();
  }

  public List getRows() {
    if (this.isTreeVisible()) {
      return this.treeView.getRows();
    }
    if (this.isTableVisible()) {
      return this.tableView.getRows();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getRows();
    }
    return new ArrayList();
  }

  public int getRowCount() {
    if (this.isTreeVisible()) {
      return this.treeView.getRowCount();
    }
    if (this.isTableVisible()) {
      return this.tableView.getRowCount();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getRowCount();
    }
    return 0;
  }

  public SelectionState getFilterState() {
    if (this.isTreeVisible()) {
      return this.treeView.getFilterState();
    }
    if (this.isTableVisible()) {
      return this.tableView.getFilterState();
    }
    if (this.isJsonVisible()) {
      return this.jsonView.getFilterState();
    }
    // With no view on top, a new SelectionState bound to the update listener is returned.
    return new SelectionState(this.updateListener);
  }

  /**
   * With the JSON view on top, nothing is selected.
   */
  public void selectResult(final FieldNode fieldNode) {
    if (this.isTreeVisible()) {
      this.treeView.selectResult(fieldNode);
    } else if (this.isTableVisible()) {
      this.tableView.selectResult(fieldNode);
    }
  }

  /**
   * The row list is used only by the tree; the other views just select the field through
   * selectResult.
   */
  public void selectResultRows(final FieldNode fieldNode, final List list) {
    if (this.isTreeVisible()) {
      this.treeView.selectResultRows(fieldNode, list);
    } else {
      this.selectResult(fieldNode);
    }
  }

  public void setFilter(final String text) {
    // Filtering reaches only the table view, whichever view is visible.
    this.tableView.setFilter(text);
  }

  public boolean isReady() {
    // True only when all three views report ready, not just the visible one.
    return this.treeView.isReady() && this.tableView.isReady() && this.jsonView.isReady();
  }

  public void focusActiveView() {
    if (this.isTreeVisible()) {
      if (!SwtUtils.isDisposed(this.treeView.getTreeControl())) {
        this.treeView.getTreeControl().setFocus();
      }
    } else if (this.isTableVisible()) {
      this.tableView.setFocus();
    } else if (this.isJsonVisible() && !SwtUtils.isDisposed(this.jsonView.getEditor())) {
      this.jsonView.getEditor().setFocus();
    }
  }

  public boolean getEditable() {
    return this.editable;
  }

  /**
   * Adds a JSON view menu entry for the key and string.
   */
  public void setFormatOption(final t3.eldanex.gui.hints.HintKey hintKey,
      final String s) {
    this.jsonView.addMenuItem(hintKey, s);
  }

  public void addFormatOption(final t3.eldanex.gui.hints.HintKey hintKey) {
    // Removes the JSON view's menu entry for the key.
    this.jsonView.removeMenuItem(hintKey);
  }
}
