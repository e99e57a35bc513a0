/*
 * Wraps the DocumentsView stack of tree, table and JSON views and answers host questions by asking
 * whichever view is visible. Selection getters check tree, then table, then JSON, and fall back to
 * null or zero. getDocumentState turns the current selection and the host's modifiable flag into
 * the action flags that menus and toolbars read. A filter bar is created lazily above the view
 * container and pushes one text filter to both the tree and table views.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

import app.utils.ConnectionInfo;
import app.utils.docsview.DocumentState.EmbeddedFieldsMode;
import app.utils.docsview.DocumentState.Flag;
import app.utils.document.ArrayField;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import app.utils.gui.FilterBar;
import t3.eldanex.gui.filter.FilterKind;
import t3.utils.docsview.DocumentsViewHost;

/**
 * The documents panel of a documents view host: the tree, table and JSON views in a stack, the
 * filter bar, and the answers the host needs about the selection of the view on top.
 */
public class DocsViewPanel extends DocumentsView {

  private final DocsLayout layout;
  private final ResultsUpdateListener host;
  private FilterBar filterBar;

  /**
   * @param layout  DEFAULT for a collection tab, COMPACT for embedded result views
   * @param host    the owner; when it also fills context menus it is used for that too
   * @param context formats values for the views
   */
  public DocsViewPanel(Composite parent, DocsLayout layout, ResultsUpdateListener host, ConnectionInfo context) {
    // The host doubles as the context menu listener only when it implements DocsMenuListener;
    // otherwise the base view gets null for it.
    super(parent, host instanceof DocsMenuListener menus ? menus : null, host, context);
    this.layout = layout;
    this.host = host;
  }

  public DocsLayout getLayoutKind() {
    return layout;
  }

  /** Runs the action each time another view comes on top. */
  public void onViewChanged(Runnable action) {
    addOnViewChange(action);
  }

  public boolean isTreeView() {
    return isTreeVisible();
  }

  public boolean isTableView() {
    return isTableVisible();
  }

  public boolean isJsonView() {
    return isJsonVisible();
  }

  /** The tree and table views can be filtered; the JSON view cannot. */
  public boolean canFilter() {
    // Matches filterViews, which pushes the filter only to the tree and table views.
    return !isJsonVisible();
  }

  // ------------------------------------------------------------------ content

  public void setDocuments(DocumentContainer documents) {
    // Null is replaced with an empty container, so the views always have a container to show.
    setDocument(documents == null ? DocumentContainer.empty() : documents);
  }

  public DocumentContainer getDocuments() {
    return getDocument();
  }

  /** Expands every document one level in the tree view. */
  public void expandResults() {
    getTreeView().expandDocuments();
  }

  /** Draws the field again after its value, name or type changed. */
  public void refresh(FieldNode field) {
    onFieldChanged(field, ChangeKind.VALUE_CHANGED);
  }

  public void onFieldChanged(FieldNode field, ChangeKind kind) {
    updateResultDetails(field, kind);
    // The JSON text is rebuilt from all shown documents after updateResultDetails, because it is
    // not drawn field by field.
    if (isJsonVisible() && getDocument() != null) {
      getJsonView().showDocuments(getDocument(), true);
    }
  }

  /** Shows a document that was added to the shown documents. */
  public void appendDocument(DocumentField document) {
    applyDocument(document);
  }

  public void select(FieldNode field) {
    if (field != null) {
      selectResult(field);
    }
  }

  public void reveal(FieldNode field) {
    if (field == null) {
      return;
    }
    // In the JSON view only whole documents can be revealed; any other field, or any field in the
    // tree or table, is selected instead.
    if (isJsonVisible() && field instanceof DocumentField document) {
      getJsonView().revealDocument(document);
    } else {
      selectResult(field);
    }
  }

  public void setControlsEnabled(boolean enabled) {
    setEnabled(enabled);
  }

  // ------------------------------------------------------------------ selection

  /** The selected field of the view on top (in JSON: the selected document). */
  public FieldNode getSelectedField() {
    if (isTreeVisible()) {
      return getTreeView().getSelectedField();
    }
    if (isTableVisible()) {
      return getTableView().getSelectedField();
    }
    if (isJsonVisible()) {
      return getJsonView().getSelectedDocument();
    }
    return null;
  }

  /** The field the user works on: in the table the selected row's node when the cell is empty. */
  public FieldNode getFocusedField() {
    if (isTableVisible()) {
      FieldNode field = getTableView().getSelectedField();
      // An empty table cell has no field, so the table's focused field stands in for it; outside
      // the table this is the same as getSelectedField.
      return field != null ? field : getTableView().getFocusedField();
    }
    return getSelectedField();
  }

  /** The documents of the selection, each once. */
  public List getSelectedDocuments() {
    if (isJsonVisible()) {
      return new ArrayList<>(getJsonView().getSelectedDocuments());
    }
    // Tree and table selections come from the checked rows; a null result becomes an empty list,
    // so callers can always ask for its size.
    List result = getCheckedRows();
    return result == null ? new ArrayList<>() : result;
  }

  @Override
  public DocumentField getSelectedDocument() {
    if (isJsonVisible()) {
      return getJsonView().getSelectedDocument();
    }
    FieldNode document = super.getSelectedDocument();
    // The base class may return any field node; only a DocumentField is passed on, and anything
    // else becomes null.
    return document instanceof DocumentField field ? field : null;
  }

  /** The selected fields (tree), rows (table) or documents (JSON). */
  public List getSelection() {
    return getSelectedRows();
  }

  public int getSelectionCount() {
    if (isTreeVisible()) {
      return getTreeView().getSelectionCount();
    }
    if (isTableVisible()) {
      return getTableView().getSelectionCount();
    }
    if (isJsonVisible()) {
      return getJsonView().getSelectedCount();
    }
    return 0;
  }

  /** What the selection of the view on top allows. */
  public DocumentState getDocumentState() {
    // Builds the flags in layers: flags that are always present, write flags when modifiable,
    // flags by how many documents are selected, flags for the visible tree or table, and last the
    // copy flag. A null host counts as modifiable, and the host becomes the state's view only when
    // it is a DocumentsViewHost.
    DocumentState state = new DocumentState(host instanceof DocumentsViewHost view ? view : null);
    boolean modifiable = host == null || host.isModifiable();
    boolean hasDocuments = getDocument() != null && !getDocument().isEmpty();
    state.with(Flag.REFRESH_VIEW).with(Flag.OPEN_VISUAL_QUERY).with(Flag.EXPORT);
    if (modifiable) {
      state.with(Flag.INSERT_DOCUMENT).with(Flag.PASTE_DOCUMENTS).with(Flag.SHOW_DIALOGS).with(Flag.IMPORT);
    }
    List documents = getSelectedDocuments();
    // One selected document enables single-document actions, with editing only when modifiable;
    // two or more enable the multi-selection flags; none adds nothing here.
    if (documents.size() == 1) {
      state.with(Flag.DOCUMENT_SELECTION).with(Flag.SINGLE_DOCUMENT).with(Flag.VIEW_DOCUMENT)
          .with(Flag.REFRESH).with(Flag.REFRESH_DOCUMENT);
      if (modifiable) {
        state.with(Flag.EDIT_DOCUMENT);
      }
    } else if (documents.size() > 1) {
      state.with(Flag.MULTIPLE_DOCUMENTS).with(Flag.MULTI_SELECTION);
    }
    if (isTreeVisible()) {
      // TREE_DOCUMENTS needs both shown documents and at least one selected document.
      if (hasDocuments && !documents.isEmpty()) {
        state.with(Flag.TREE_DOCUMENTS);
      }
      addFieldFlags(state, getTreeView().getSelectedRows(), modifiable);
      FieldNode field = getTreeView().getSelectedField();
      // Only containers, meaning objects and arrays, get the expand and collapse flags.
      if (field instanceof ObjectField || field instanceof ArrayField) {
        state.with(Flag.EXPAND).with(Flag.EXPAND_RECURSIVELY).with(Flag.COLLAPSE);
      }
    } else if (isTableVisible()) {
      DocsTableView table = getTableView();
      if (hasDocuments && !documents.isEmpty()) {
        state.with(Flag.TABLE_DOCUMENTS);
      }
      if (table.getSelectedCell().isPresent()) {
        state.with(Flag.TABLE_CELL);
        FieldNode field = table.getSelectedField();
        // A selected cell with no field is an empty cell; when modifiable it can receive a new
        // field, hence COLUMN_CONTAINER.
        if (field == null) {
          if (modifiable) {
            state.with(Flag.COLUMN_CONTAINER);
          }
        } else {
          addFieldFlags(state, List.of(field), modifiable);
        }
        // An object column offers showing its embedded fields. A column whose path has more than
        // one segment, such as a.b, offers hiding them. Other columns leave the mode unset.
        table.getSelectedColumn().ifPresent(column -> {
          if (column.getFieldType() == FieldType.OBJECT) {
            state.withEmbeddedFieldsMode(EmbeddedFieldsMode.COLLECTION_SHOW_EMBEDDED_FIELDS);
          } else if (column.getPath().getSegments().size() > 1) {
            state.withEmbeddedFieldsMode(EmbeddedFieldsMode.COLLECTION_HIDE_EMBEDDED_FIELDS);
          }
        });
      }
      if (table.canStepIntoColumn()) {
        state.with(Flag.STEP_INTO_COLUMN);
      }
      if (table.canStepIntoCell()) {
        state.with(Flag.STEP_INTO_CELL);
      }
      if (table.canStepOut()) {
        state.with(Flag.STEP_OUT);
      }
    }
    // selected fields are copied as items; only a selection of whole documents copies documents
    if (!documents.isEmpty() && !state.canCopySelectedItems()) {
      state.with(documents.size() == 1 ? Flag.COPY_DOCUMENT : Flag.COPY_SELECTED_DOCUMENTS);
    }
    return state;
  }

  /** Flags of selected fields (not documents): kind of field and what can be done with it. */
  private void addFieldFlags(DocumentState state, List selected, boolean modifiable) {
    // Document nodes are skipped so only real fields count; a selection of documents alone adds at
    // most FIELD_CONTAINER, and only when modifiable.
    List<FieldNode> fields = new ArrayList<>();
    for (Object element : selected) {
      if (element instanceof FieldNode node && !(node instanceof DocumentField)) {
        fields.add(node);
      }
    }
    if (fields.isEmpty()) {
      if (!selected.isEmpty() && modifiable) {
        state.with(Flag.FIELD_CONTAINER);
      }
      return;
    }
    state.with(Flag.COPY_SELECTED_ITEMS);
    // Several fields allow only copying and multi-selection; the per-field flags below need
    // exactly one field.
    if (fields.size() > 1) {
      state.with(Flag.MULTI_SELECTION);
      return;
    }
    FieldNode field = fields.get(0);
    if (isTreeVisible()) {
      // TREE_CELL is added only in the tree; the table path passes its single cell field here
      // without it.
      state.with(Flag.TREE_CELL);
    }
    // Array elements get element flags; named fields get field flags, the container flag when
    // modifiable and, unless they are the top-level _id, RENAMABLE.
    if (field.isChildOfArray()) {
      state.with(Flag.ARRAY_ELEMENT).with(Flag.ELEMENT_SELECTED).with(Flag.SINGLE_ELEMENT);
    } else {
      state.with(Flag.SINGLE_FIELD).with(Flag.FIELD_SELECTED);
      // Only an _id directly under the document is protected; an _id nested in an object stays
      // renamable.
      boolean topLevelId = field.isChildOfDocument() && "_id".equals(field.getName());
      if (!topLevelId) {
        state.with(Flag.RENAMABLE);
      }
      if (modifiable) {
        state.with(Flag.FIELD_CONTAINER);
      }
    }
    // Binary fields get the save and load flag; ObjectId and DBRef values get FOLLOW_REFERENCE.
    if (field.getFieldType() == FieldType.BINARY) {
      state.with(Flag.SAVE_LOAD);
    }
    if (field.getFieldType() == FieldType.OBJECT_ID || field.getFieldType() == FieldType.DBREF) {
      state.with(Flag.FOLLOW_REFERENCE);
    }
  }

  // ------------------------------------------------------------------ filter

  /** The filter bar above the views, created on first use. */
  public FilterBar getFilterBar() {
    // The bar is recreated when the old one was disposed. moveAbove places it before the view
    // container in the composite's child order, so it lays out above the views.
    if (filterBar == null || filterBar.isDisposed()) {
      filterBar = new FilterBar(this, this::filterViews);
      if (container != null && !container.isDisposed()) {
        filterBar.moveAbove(container);
      }
    }
    return filterBar;
  }

  private void filterViews(String text) {
    // Both views get the text even though only one is visible, so switching between tree and table
    // keeps the filter; the JSON view gets none.
    getTreeView().setFilter(text);
    getTableView().setFilter(text);
  }

  public void applyFilter(FilterKind kind, String expression) {
    // Shows the bar, creating it if needed, puts the expression in its text and filters the views
    // directly.
    getFilterBar().show(true, false);
    getFilterBar().setFilterText(expression);
    filterViews(expression);
  }

  public void clearFilter(FilterKind kind) {
    // Does not create a bar just to hide it; an empty filter is passed to both views either way.
    if (filterBar != null && !filterBar.isDisposed()) {
      filterBar.show(false, false);
    }
    filterViews("");
  }
}
