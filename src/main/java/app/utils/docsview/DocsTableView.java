/*
 * Shows one TableSection at a time, either the root level of documents or a nested level that was
 * stepped into. Every change follows the same cycle: set or rebuild the section, recreate the
 * columns from the section's column models, then give the section's rows to the viewer as input.
 * The order matters, because the label providers come from the columns. shownColumns mirrors the
 * table's columns after the leading key column, and all selection lookups go through the focus
 * cell manager and that offset. Expansion choices made per section are stored in viewState before
 * the section is rebuilt.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

import app.utils.ConnectionInfo;
import app.utils.document.ArrayDocumentField;
import app.utils.document.ArrayField;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.docsview.TableViewListener;
import t3.utils.docsview.tableview.DocsColumn;
import t3.utils.docsview.tableview.DocsRow;
import t3.utils.docsview.tableview.DocsTableViewState;
import t3.utils.docsview.tableview.SortColumn;
import t3.utils.docsview.tableview.TableCell;
import t3.utils.docsview.tableview.TableColumn;
import t3.utils.docsview.tableview.TableSection;
import t3.utils.io.JsonRenderer;

/**
 * The table view of a documents view: one row per document and one column per field. Object
 * columns can show their embedded fields as columns of their own, and the table can step into a
 * column or cell to show the objects or array elements found there as rows.
 */
public class DocsTableView extends EditableDocsView {

  /** The table control, for colours and layout. */
  public final Table control;

  private final TableViewer viewer;
  private final TableViewerFocusCellManager focusCells;
  /**
   * Records which object columns are expanded in each section. The selected-column expand and
   * collapse methods write it and then rebuild the section.
   */
  private final DocsTableViewState viewState = new DocsTableViewState();
  private final JsonRenderer renderer = new JsonRenderer();
  /**
   * Entry i belongs to table column i + 1, because column 0 is always the key column.
   * getSelectedCell depends on this offset.
   */
  private final List<TableColumn> shownColumns = new ArrayList<>();
  private List<String> columnHints = List.of();
  /**
   * Null until a document is set. Most methods then return early or do nothing.
   */
  private TableSection section;
  private boolean autoExpand = true;

  public DocsTableView(Composite parent, DocsMenuListener menuListener, ResultsUpdateListener updateListener,
                       ConnectionInfo context, boolean keyOrder, boolean keepFormat, boolean editable,
                       boolean sampleMode) {
    super(parent, updateListener, editable, sampleMode);
    viewer = new TableViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
    control = viewer.getTable();
    control.setHeaderVisible(true);
    control.setLinesVisible(true);
    viewer.setContentProvider(ArrayContentProvider.getInstance());
    focusCells = new TableViewerFocusCellManager(viewer, new FocusCellOwnerDrawHighlighter(viewer));
    // This strategy never accepts an activation event, so no cell editor opens from the table
    // itself. The focus cell manager still tracks the focused cell and supports horizontal
    // tabbing.
    TableViewerEditor.create(viewer, focusCells, new ColumnViewerEditorActivationStrategy(viewer) {
      @Override
      protected boolean isEditorActivationEvent(org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent event) {
        return false;
      }
    }, ColumnViewerEditor.TABBING_HORIZONTAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
    viewer.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer v, Object parentElement, Object element) {
        // Every row passes while no filter is active. Elements that are not rows, and rows without
        // a node, are never hidden.
        if (!filterState.isFiltering() || !(element instanceof DocsRow row) || row.getNode() == null) {
          return true;
        }
        return row.getNode().containsText(filterState.getFilterText(), false);
      }
    });
    wire(viewer, menuListener);
  }

  // ------------------------------------------------------------------ content

  public void setDocument(DocumentContainer documents) {
    List<FieldNode> nodes = new ArrayList<>();
    if (documents != null) {
      // Each field is cast to FieldNode, so a container holding anything else throws here.
      for (Object document : documents.getFields()) {
        nodes.add((FieldNode) document);
      }
    }
    showSection(TableSection.root(this, nodes));
  }

  /** Shows the elements of an array document as rows. */
  public void setDocument(ArrayDocumentField document) {
    List<FieldNode> nodes = new ArrayList<>();
    for (Object element : document.getArrayNode().getChildList()) {
      // Null array elements get no row.
      if (element != null) {
        nodes.add((FieldNode) element);
      }
    }
    showSection(TableSection.root(this, nodes));
  }

  private void showSection(TableSection newSection) {
    this.section = newSection;
    // Only a root section that has rows is rebuilt on showing. Nested sections are shown as
    // getNested or getNestedFor returned them.
    if (autoExpand && newSection.getParent() == null && !newSection.getRows().isEmpty()) {
      newSection.rebuild();
    }
    rebuildColumns();
    viewer.setInput(newSection.getRows());
  }

  private void rebuildColumns() {
    // Redraw is turned off while every column is disposed and recreated. The finally block turns
    // it back on, even after the early return for a null section.
    control.setRedraw(false);
    try {
      for (org.eclipse.swt.widgets.TableColumn column : control.getColumns()) {
        column.dispose();
      }
      shownColumns.clear();
      TableViewerColumn key = new TableViewerColumn(viewer, SWT.LEFT);
      // Nested levels label their key column "#" with a narrower width, because they list element
      // positions rather than documents.
      key.getColumn().setText(section != null && section.getParent() != null ? "#" : "Document");
      key.getColumn().setWidth(section != null && section.getParent() != null ? 50 : 90);
      key.setLabelProvider(new ColumnLabelProvider() {
        @Override
        public String getText(Object element) {
          return rowLabel((DocsRow) element);
        }
      });
      if (section == null) {
        return;
      }
      for (DocsColumn model : section.getColumns()) {
        // The index passed is the table column position, which is one more than the index in
        // shownColumns.
        TableColumn column = new TableColumn(model, shownColumns.size() + 1);
        shownColumns.add(column);
        TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.LEFT);
        viewerColumn.getColumn().setText(model.getName());
        viewerColumn.getColumn().setToolTipText(model.getFieldType() == null ? model.getName()
            : model.getName() + " (" + model.getFieldType() + ")");
        viewerColumn.getColumn().setWidth(150);
        viewerColumn.getColumn().setMoveable(true);
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {
          @Override
          public String getText(Object element) {
            // A row with no value for this column shows an empty cell.
            return model.getValue((DocsRow) element).map(DocsTableView.this::cellText).orElse("");
          }

          @Override
          public Color getForeground(Object element) {
            Optional<FieldNode> value = model.getValue((DocsRow) element);
            // Objects, arrays and missing values keep the table's default text colour.
            if (value.isEmpty() || value.get() instanceof ObjectField || value.get() instanceof ArrayField) {
              return null;
            }
            // The colour comes from the field type, through HoverCanvas.colorKind and
            // colorDefinitions. A kind with no RGB falls back to the default colour.
            RGB rgb = colorDefinitions.get(HoverCanvas.colorKind(value.get().getFieldType()));
            return rgb == null ? null : new Color(rgb);
          }
        });
      }
    } finally {
      control.setRedraw(true);
    }
  }

  private String rowLabel(DocsRow row) {
    // Root documents whose name contains a closing parenthesis after its first character are
    // labelled with the text up to and including it. For example, "(12) id" shows "(12)".
    if (row.getNode() instanceof DocumentField document && section.getParent() == null) {
      String name = document.getName();
      int end = name == null ? -1 : name.indexOf(')');
      // Other root rows are numbered from 1, while nested rows show their raw index.
      return end > 0 ? name.substring(0, end + 1) : String.valueOf(row.getIndex() + 1);
    }
    return String.valueOf(row.getIndex());
  }

  private String cellText(FieldNode value) {
    if (value instanceof ObjectField || value instanceof ArrayField) {
      // Objects and arrays show their toString summary, not rendered JSON.
      return value.toString();
    }
    return renderer.format(value.getValue()).text;
  }

  /**
   * This is the full rebuild cycle. Use it after anything that can change the columns, and not
   * just the values.
   */
  private void refreshSection() {
    if (section != null) {
      section.rebuild();
      rebuildColumns();
      viewer.setInput(section.getRows());
    }
  }

  public void updateDocument(DocumentField document) {
    refreshSection();
  }

  public void updateResult(FieldNode node) {
    viewer.refresh(true);
  }

  public void updateResultDetails(FieldNode node, ChangeKind kind) {
    // Adding, removing or renaming a key can add or drop columns, so the section is rebuilt. Any
    // other change only needs the labels refreshed.
    if (kind == ChangeKind.KEY_ADDED || kind == ChangeKind.FIELD_REMOVED || kind == ChangeKind.FIELD_RENAMED) {
      refreshSection();
    } else {
      viewer.refresh(true);
    }
  }

  public void applyDocument(FieldNode root) {
    refreshSection();
    if (root != null) {
      // The rebuild replaces the viewer input, so the edited document is selected again
      // afterwards.
      selectResult(root);
    }
  }

  // ------------------------------------------------------------------ columns and sections

  public DocsTableViewState getViewState() {
    return viewState;
  }

  /** Field names to place first, e.g. the projected fields of the query. */
  public void applyColumnHints(List<String> hints) {
    // A null hint list becomes an empty one. Storing a copy keeps later changes to the caller's
    // list from leaking in.
    this.columnHints = hints == null ? List.of() : List.copyOf(hints);
  }

  public List<String> getColumnHints() {
    return columnHints;
  }

  /** Shows (true) or hides (false) the embedded fields of every object column. */
  public void setExpanded(boolean expanded) {
    if (section == null) {
      return;
    }
    if (expanded) {
      // Both helpers return a new section, which replaces the current one before the columns are
      // rebuilt.
      section = DocsTableViewUtils.applyUntilStable(section);
    } else {
      section = DocsTableViewUtils.resetTableView(section);
    }
    rebuildColumns();
    viewer.setInput(section.getRows());
  }

  public void expandEmbedded() {
    setExpanded(true);
  }

  public void collapseEmbedded() {
    setExpanded(false);
  }

  /** Shows the embedded fields of the selected object column. */
  public void expandSelectedEmbedded() {
    getSelectedColumn().ifPresent(column -> {
      // Only object columns expand. Selecting an array column does nothing here.
      if (column.getFieldType() == FieldType.OBJECT) {
        viewState.setExpanded(section, column.getModel(), true);
        refreshSection();
      }
    });
  }

  /** Hides the embedded fields the selected column belongs to again. */
  public void collapseSelectedEmbedded() {
    getSelectedColumn().ifPresent(column -> {
      List<t3.utils.docsview.PathSegment> segments = column.getPath().getSegments();
      // The prefixes are tried from longest to shortest, and the first expanded ancestor found is
      // collapsed. For column a.b.c, a.b is tried and then a. Only one level collapses per call,
      // and nothing happens if no ancestor is expanded.
      for (int length = segments.size() - 1; length >= 1; length--) {
        DocsColumn parentColumn = new DocsColumn(
            new t3.utils.docsview.tableview.ColumnKey(segments.subList(0, length)), FieldType.OBJECT, SortColumn.Data);
        if (viewState.isExpanded(section, parentColumn)) {
          viewState.setExpanded(section, parentColumn, false);
          refreshSection();
          return;
        }
      }
    });
  }

  /** True when the selected column's embedded fields can be shown (it is an object column). */
  public boolean isSelectedColumnCollapsed() {
    return getSelectedColumn().map(c -> c.getFieldType() == FieldType.OBJECT).orElse(false);
  }

  /** Shows the columns of the current level again as the view state says. */
  public void restoreColumns() {
    refreshSection();
  }

  /** Forgets which columns were expanded and shows the default columns. */
  public void resetColumns() {
    if (section != null) {
      section = DocsTableViewUtils.resetTableView(section);
      rebuildColumns();
      viewer.setInput(section.getRows());
    }
  }

  /** Adds an empty column for a field the rows do not have yet. */
  public void addColumn(String name, FieldType type) {
    if (section != null) {
      // The rows stay the same, so refreshing the viewer is enough once the columns are rebuilt.
      section.addPendingColumn(name, type);
      rebuildColumns();
      viewer.refresh();
    }
  }

  public boolean canStepIntoColumn() {
    return getSelectedColumn().map(c -> c.getFieldType() == FieldType.OBJECT || c.getFieldType() == FieldType.ARRAY)
        .orElse(false);
  }

  public boolean canStepIntoCell() {
    FieldNode field = getSelectedField();
    return field instanceof ObjectField || field instanceof ArrayField;
  }

  public boolean canStepOut() {
    return section != null && section.getParent() != null;
  }

  /** Shows the objects or array elements of the selected column as rows. */
  public void stepIntoColumn() {
    getSelectedColumn().ifPresent(column -> {
      TableSection nested = section.getNested(column.getModel(), column.getFieldType());
      // When the section comes back unchanged, there is nothing to step into and the view stays as
      // it is.
      if (nested != section) {
        showSection(nested);
      }
    });
  }

  /** Shows the selected cell's object or array elements as rows. */
  public void stepIntoCell() {
    FieldNode field = getSelectedField();
    if (field != null) {
      TableSection nested = section.getNestedFor(field);
      if (nested != section) {
        showSection(nested);
      }
    }
  }

  /** Goes back to the level the table stepped in from. */
  public void stepOut() {
    if (canStepOut()) {
      // The parent is rebuilt rather than reused as it was, so it reflects edits made while the
      // nested level was shown.
      section = section.getParent();
      refreshSection();
    }
  }

  public void setAutoExpand(boolean autoExpand) {
    this.autoExpand = autoExpand;
  }

  // ------------------------------------------------------------------ selection

  private ViewerCell focusCell() {
    return focusCells.getFocusCell();
  }

  public Optional<TableCell> getSelectedCell() {
    ViewerCell cell = focusCell();
    if (cell == null || !(cell.getElement() instanceof DocsRow row)) {
      return Optional.empty();
    }
    // The key column gives -1 here and so no cell. That lets getSelectedField fall back to the
    // row's own node.
    int index = cell.getColumnIndex() - 1;
    if (index < 0 || index >= shownColumns.size()) {
      return Optional.empty();
    }
    return Optional.of(new TableCell(row, shownColumns.get(index)));
  }

  public Optional<TableColumn> getSelectedColumn() {
    return getSelectedCell().map(TableCell::getColumn);
  }

  /** The field of the selected cell; the row's own node when the key column is selected. */
  public FieldNode getSelectedField() {
    Optional<TableCell> cell = getSelectedCell();
    if (cell.isPresent()) {
      return cell.get().getField();
    }
    DocsRow row = selectedRow();
    return row == null ? null : row.getNode();
  }

  /** The node of the selected row (document, object or element). */
  public FieldNode getFocusedField() {
    DocsRow row = selectedRow();
    return row == null ? null : row.getNode();
  }

  /** The array shown in the selected cell, or null. */
  public ArrayField getSelectedArray() {
    FieldNode field = getSelectedField();
    if (field instanceof ArrayField array) {
      return array;
    }
    // A scalar array element selects the array it belongs to.
    return field != null && field.getParent() instanceof ArrayField parent ? parent : null;
  }

  private DocsRow selectedRow() {
    ViewerCell cell = focusCell();
    if (cell != null && cell.getElement() instanceof DocsRow row) {
      return row;
    }
    // Without a focus cell, the first row of the plain selection is used.
    Object first = viewer.getStructuredSelection().getFirstElement();
    return first instanceof DocsRow row ? row : null;
  }

  public FieldNode getSelectedDocument() {
    FieldNode node = getFocusedField();
    if (node == null) {
      return null;
    }
    // A nested object or element is mapped to the document at its root.
    return node instanceof DocumentField ? node : node.getRootNode();
  }

  public FieldNode getCurrentDocument() {
    return getSelectedDocument();
  }

  /** The nodes of the selected rows. */
  public List getSelectedRows() {
    List<FieldNode> result = new ArrayList<>();
    for (Object element : viewer.getStructuredSelection().toList()) {
      if (element instanceof DocsRow row && row.getNode() != null) {
        result.add(row.getNode());
      }
    }
    return result;
  }

  /** The documents of the selected rows, each once. */
  public List getCheckedRows() {
    Set<FieldNode> result = new LinkedHashSet<>();
    for (Object node : getSelectedRows()) {
      FieldNode field = (FieldNode) node;
      // The LinkedHashSet keeps selection order and drops duplicates. For example, two elements of
      // one document give that document once.
      result.add(field instanceof DocumentField ? field : field.getRootNode());
    }
    // A node without a root adds null, which is removed here.
    result.remove(null);
    return new ArrayList<>(result);
  }

  public List getRows() {
    List<FieldNode> result = new ArrayList<>();
    if (section != null) {
      section.getRows().forEach(row -> result.add(row.getNode()));
    }
    return result;
  }

  public int getRowCount() {
    return section == null ? 0 : section.getRows().size();
  }

  public int getSelectionCount() {
    return viewer.getStructuredSelection().size();
  }

  /** Selects the row of the given node (or of its document). */
  public void selectResult(FieldNode node) {
    if (section == null || node == null) {
      return;
    }
    for (DocsRow row : section.getRows()) {
      // A row matches the node itself or the node's root document. The first match is selected and
      // scrolled into view.
      if (row.getNode() == node || (node.getRootNode() != null && row.getNode() == node.getRootNode())) {
        viewer.setSelection(new StructuredSelection(row), true);
        return;
      }
    }
  }

  public void setSelection(FieldNode node) {
    selectResult(node);
  }

  // ------------------------------------------------------------------ look and state

  /** Registers the documents view for selection and double-click events. */
  public void addListener(TableViewListener listener) {
    viewer.addSelectionChangedListener(listener);
    viewer.addDoubleClickListener(listener);
  }

  public TableViewer getViewer() {
    return viewer;
  }

  /** Applies a view option to this view. */
  public void apply(ResultViewListener listener) {
    listener.applyTo(this);
  }

  public boolean isReady() {
    // A view is not ready until a section exists, which means a document must have been set.
    return !isDisposed() && section != null;
  }
}
