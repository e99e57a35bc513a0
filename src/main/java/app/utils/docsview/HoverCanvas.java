/*
 * Builds a JFace tree over a DocumentContainer. The container's documents are the roots, and an
 * inner content provider expands object, array and array-document fields in stored or name order,
 * fixed at construction. Three label columns show the key, the value in shell syntax with a colour
 * per value type, and the type name; a viewer filter hides field nodes that do not contain the
 * filter text. The remaining methods map the owner's requests onto the viewer: refreshing after
 * edits, expanding or collapsing the selection, and reading the selection back as fields or as
 * their documents.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

import app.utils.ConnectionInfo;
import app.utils.document.ArrayDocumentField;
import app.utils.document.ArrayField;
import app.utils.document.DocumentContainer;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.docsview.SortOrder;
import t3.utils.docsview.TreeViewListener;
import t3.utils.io.JsonRenderer;

/**
 * The tree view of a documents view: one top-level node per document, with its fields below,
 * in three columns (key, value, type).
 */
public class HoverCanvas extends EditableDocsView {

  /** The tree control, for colours and layout. */
  public final Tree control;

  private final TreeViewer viewer;
  private final ConnectionInfo context;
  private final JsonRenderer renderer = new JsonRenderer();
  private final SortOrder sortOrder;
  /**
   * Null until setDocument is called; the methods that read it treat null as no documents.
   */
  private DocumentContainer documents;

  /**
   * @param keyOrder   true to list fields as stored, false to sort them by name
   * @param keepFormat kept for the views' common constructor; values always show in shell syntax
   * @param sampleMode true when the documents are a sample (not editable)
   */
  public HoverCanvas(Composite parent, DocsMenuListener menuListener, ResultsUpdateListener updateListener,
                     ConnectionInfo context, boolean keyOrder, boolean keepFormat, boolean sampleMode) {
    super(parent, updateListener, true, sampleMode);
    this.context = context;
    // The order is chosen once and kept in a final field, so changing it needs a new view.
    this.sortOrder = keyOrder ? SortOrder.Natural : SortOrder.Alphabetical;
    // MULTI lets several documents be selected for the bulk actions, and FULL_SELECTION highlights
    // whole rows across all three columns.
    viewer = new TreeViewer(this, SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
    control = viewer.getTree();
    control.setHeaderVisible(true);
    control.setLinesVisible(true);
    viewer.setContentProvider(new FieldContentProvider());
    // Hash lookup lets refresh, update and setSelection find an element's item directly, which
    // relies on field nodes keeping stable equals and hashCode.
    viewer.setUseHashlookup(true);
    addColumn("Key", 260, element -> keyText(element), null);
    addColumn("Value", 360, element -> valueText(element), element -> valueColor(element));
    addColumn("Type", 120, element -> element instanceof FieldNode node ? typeText(node) : "", null);
    viewer.addFilter(new ViewerFilter() {
      @Override
      public boolean select(Viewer v, Object parentElement, Object element) {
        // With no active filter, or for a non-field element, the element is always shown;
        // otherwise a node stays only if containsText finds the filter text in it.
        if (!filterState.isFiltering() || !(element instanceof FieldNode node)) {
          return true;
        }
        return node.containsText(filterState.getFilterText(), false);
      }
    });
    wire(viewer, menuListener);
  }

  /**
   * color may be null, which leaves that column in the tree's default foreground; moveable columns
   * can be reordered by dragging their headers.
   */
  private void addColumn(String title, int width, java.util.function.Function<Object, String> text,
                         java.util.function.Function<Object, Color> color) {
    TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.LEFT);
    column.getColumn().setText(title);
    column.getColumn().setWidth(width);
    column.getColumn().setMoveable(true);
    column.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return text.apply(element);
      }

      @Override
      public Color getForeground(Object element) {
        return color == null ? null : color.apply(element);
      }
    });
  }

  /**
   * A non-field element shows its string form, so null shows as the text null.
   */
  private String keyText(Object element) {
    if (element instanceof FieldNode node) {
      return node.getName();
    }
    return String.valueOf(element);
  }

  /** The display text of a field's value: objects and arrays by size, values in shell syntax. */
  String valueText(Object element) {
    // Tested first: a document field that wraps an array shows the text of its array node rather
    // than its own.
    if (element instanceof ArrayDocumentField arrayDocument) {
      return arrayDocument.getArrayNode().toString();
    }
    if (element instanceof ObjectField || element instanceof ArrayField) {
      return element.toString();
    }
    if (element instanceof FieldNode node) {
      // Scalars go through the JsonRenderer, and only the text of its result is used.
      return renderer.format(node.getValue()).text;
    }
    return "";
  }

  /**
   * Gives an empty string for a node without a type, so the column never shows the word null.
   */
  static String typeText(FieldNode node) {
    FieldType type = node.getFieldType();
    return type == null ? "" : String.valueOf(type);
  }

  /**
   * The colour kind ("string", "number", ...) of a field's type, as the colour settings name it;
   * "other" for types without a colour of their own (the colour maps do not take null keys).
   */
  static String colorKind(FieldType type) {
    // Several types share one kind; for example DATE, ISODATE and TIMESTAMP all map to date, and
    // any type not listed falls to other.
    if (type == null) {
      return "other";
    }
    return switch (type) {
      case STRING, SYMBOL, CODE -> "string";
      case NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL -> "number";
      case BOOLEAN -> "boolean";
      case DATE, ISODATE, TIMESTAMP -> "date";
      case OBJECT_ID -> "objectId";
      case NULL, UNDEFINED -> "null";
      case BINARY, UUID -> "binary";
      default -> "other";
    };
  }

  private Color valueColor(Object element) {
    // Objects and arrays show a summary rather than a value, so they keep the default colour.
    if (!(element instanceof FieldNode node) || element instanceof ObjectField || element instanceof ArrayField) {
      return null;
    }
    // A kind with no entry in the colour map also keeps the default colour.
    RGB rgb = colorDefinitions.get(colorKind(node.getFieldType()));
    return rgb == null ? null : new Color(rgb);
  }

  /** Registers the documents view for expansion, selection and double-click events. */
  public void addListener(TreeViewListener listener) {
    // One listener receives all three event kinds; nothing in this class removes it.
    viewer.addTreeListener(listener);
    viewer.addSelectionChangedListener(listener);
    viewer.addDoubleClickListener(listener);
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  public TreeViewer getViewer() {
    return viewer;
  }

  public Tree getTreeControl() {
    return control;
  }

  public void setDocument(DocumentContainer documents) {
    // setInput rebuilds the whole tree from the container, and the new items start collapsed.
    this.documents = documents;
    viewer.setInput(documents);
  }

  public DocumentContainer getDocument() {
    return documents;
  }

  public void replaceDocument(DocumentField original, DocumentField replacement) {
    // The tree is rebuilt first so the replacement already has an item when it is selected; the
    // true flag scrolls it into view.
    viewer.refresh();
    if (replacement != null) {
      viewer.setSelection(new StructuredSelection(replacement), true);
    }
  }

  public void updateResult(FieldNode node) {
    if (node == null) {
      viewer.refresh();
    } else {
      // Redraws only this item's labels; its children are not read again, so structural changes
      // need updateResultDetails instead.
      viewer.update(node, null);
    }
  }

  public void updateResultDetails(FieldNode node) {
    if (node == null) {
      viewer.refresh();
    } else {
      // Reads the node's children again as well as its labels.
      viewer.refresh(node);
    }
  }

  /** Shows the documents again after one was replaced or added, revealing the given one. */
  public void applyDocument(FieldNode root) {
    viewer.refresh();
    if (root != null) {
      // reveal expands the ancestors of root and scrolls it into view.
      viewer.reveal(root);
    }
  }

  /** Expands the selected nodes, one level or all levels below them. */
  public void expand(boolean recursive) {
    for (Object element : selection().toList()) {
      // Level 1 shows the direct children only; ALL_LEVELS opens the whole subtree.
      viewer.expandToLevel(element, recursive ? TreeViewer.ALL_LEVELS : 1);
    }
  }

  public void collapse(boolean recursive) {
    for (Object element : selection().toList()) {
      if (recursive) {
        viewer.collapseToLevel(element, TreeViewer.ALL_LEVELS);
      } else {
        // Closes only this item; expanded descendants keep their state and reappear on the next
        // expand.
        viewer.setExpandedState(element, false);
      }
    }
  }

  /** Expands every document one level, as after a query. */
  public void expandDocuments() {
    if (documents != null) {
      for (Object document : documents.getFields()) {
        viewer.expandToLevel(document, 1);
      }
    }
  }

  private IStructuredSelection selection() {
    return viewer.getStructuredSelection();
  }

  /** The first selected field, or null. */
  public FieldNode getSelectedField() {
    Object element = selection().getFirstElement();
    return element instanceof FieldNode node ? node : null;
  }

  /** The document of the first selected field, or null. */
  public FieldNode getSelectedDocument() {
    FieldNode node = getSelectedField();
    if (node == null) {
      return null;
    }
    // A document field counts as its own document; any deeper field reports its root.
    return node instanceof DocumentField ? node : node.getRootNode();
  }

  /** The selected fields. */
  public List getSelectedRows() {
    // Returns a copy, so later selection changes do not alter it.
    return new ArrayList<>(selection().toList());
  }

  /** The documents the selected fields belong to, each once, in selection order. */
  public List getCheckedRows() {
    // The linked set keeps each document once, in first-seen order: selecting two fields of
    // document A and then A itself yields just A.
    Set<FieldNode> result = new LinkedHashSet<>();
    for (Object element : selection().toList()) {
      if (element instanceof DocumentField document) {
        result.add(document);
      } else if (element instanceof FieldNode node && node.getRootNode() != null) {
        result.add(node.getRootNode());
      }
    }
    return new ArrayList<>(result);
  }

  /** The shown documents. */
  public List getRows() {
    // A copy of the container's list, empty while no container is set.
    return documents == null ? new ArrayList<>() : new ArrayList<>(documents.getFields());
  }

  public int getRowCount() {
    return documents == null ? 0 : documents.size();
  }

  public int getSelectionCount() {
    return selection().size();
  }

  public void selectResult(FieldNode node) {
    if (node != null) {
      viewer.setSelection(new StructuredSelection(node), true);
    }
  }

  public void selectResultRows(FieldNode node, List rows) {
    // With no rows given, the method falls back to selecting the single node; either way the
    // selection is revealed.
    if (rows == null || rows.isEmpty()) {
      selectResult(node);
    } else {
      viewer.setSelection(new StructuredSelection(rows), true);
    }
  }

  /** Applies a view option to this view. */
  public void apply(ResultViewListener listener) {
    // The option itself decides what to change on this view.
    listener.applyTo(this);
  }

  public boolean isReady() {
    // The view is ready only while the control is alive and a container has been set.
    return !isDisposed() && viewer.getInput() != null;
  }

  /** Children of documents, objects and arrays, in stored or name order. */
  private final class FieldContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object input) {
      // Only a DocumentContainer yields roots; any other input gives an empty tree.
      if (input instanceof DocumentContainer container) {
        return container.getFields().toArray();
      }
      return new Object[0];
    }

    @Override
    public Object[] getChildren(Object parent) {
      if (parent instanceof ArrayDocumentField arrayDocument) {
        return arrayDocument.getArrayNode().getChildList().toArray();
      }
      if (parent instanceof ObjectField object) {
        if (sortOrder == SortOrder.Alphabetical) {
          // The sorted array is copied into a plain Object[] of the same length.
          return Arrays.copyOf(object.getSortedFields(), object.getSortedFields().length, Object[].class);
        }
        // Stored order: the children as the object keeps them.
        return object.getChildren().toArray();
      }
      if (parent instanceof ArrayField array) {
        // Null slots in the child list are dropped, so an array holding only nulls shows no
        // expander.
        return array.getChildList().stream().filter(java.util.Objects::nonNull).toArray();
      }
      return new Object[0];
    }

    @Override
    public Object getParent(Object element) {
      return element instanceof FieldNode node ? node.getParent() : null;
    }

    @Override
    public boolean hasChildren(Object element) {
      // Derived from getChildren, so expanders match the filtered and sorted children.
      return getChildren(element).length > 0;
    }
  }
}
