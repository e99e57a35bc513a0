/*
 * Shows one page of compared pairs in a tree. Page reads run on a background thread, and the
 * result is handed back to the UI thread, which rebuilds the viewer input. The pairs map ties each
 * row's root node to its DiffResult, and every label, colour and selection lookup goes through it.
 * Each row follows one tree, source or target, and the other column reaches the counterpart node
 * through getOwner. The loading flag stops overlapping reads and keeps the paging buttons off
 * until a page arrives.
 */
package t3.compare.ui.panels;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.NamedThread;
import app.utils.docsview.DocsViewModel;
import app.utils.document.ArrayField;
import app.utils.document.CompositeField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.SyncState;
import t3.compare.ui.result.DiffResult;
import t3.utils.bson.TextExtractor;

/**
 * Shows compared document pairs side by side, a page at a time: one row per pair, and below it the fields of both
 * documents with the source and the target value, coloured by their sync state. The page is read from the servers
 * the first time the panel is activated.
 */
public class ComparisonPanelBase extends Composite {

    private final DocsViewModel model;
    private final boolean hideUntilUpdated;
    private final TreeViewer viewer;
    private final Label pageLabel;
    private final Button previous;
    private final Button next;
    private final TextExtractor text = new TextExtractor();
    /**
     * Keyed by the root node shown for each pair, compared by identity so that equal-looking nodes
     * from different pairs never collide. It is cleared and refilled on each page load.
     */
    private final Map<FieldNode, DiffResult> pairs = new IdentityHashMap<>();
    /**
     * loaded becomes true when the first page arrives. loading is set before a read starts and
     * cleared on the UI thread when the page is installed.
     */
    private boolean loaded;
    private boolean loading;

    public ComparisonPanelBase(Composite parent, DocsViewModel model, boolean hideUntilUpdated, boolean showComment) {
        super(parent, SWT.NONE);
        this.model = model;
        this.hideUntilUpdated = hideUntilUpdated;
        SyncState.initColours();
        // Four columns: description, page label and the two paging buttons share the first row,
        // and the tree spans all four below them.
        setLayout(new GridLayout(4, false));

        Label comment = new Label(this, SWT.WRAP);
        comment.setText(model.getDescription() == null ? "" : model.getDescription());
        comment.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        comment.setVisible(showComment);
        pageLabel = new Label(this, SWT.NONE);
        pageLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        previous = new Button(this, SWT.PUSH);
        previous.setText("< Previous");
        previous.addListener(SWT.Selection, e -> showPage(model.getPageIndex() - 1));
        next = new Button(this, SWT.PUSH);
        next.setText("Next >");
        next.addListener(SWT.Selection, e -> showPage(model.getPageIndex() + 1));

        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLinesVisible(true);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
        viewer.setContentProvider(new PairContent());
        column("Field", 220, this::fieldText, null);
        column("Source", 320, node -> valueText(sourceSide(node)), true);
        column("Target", 320, node -> valueText(targetSide(node)), false);
        // With hideUntilUpdated the tree stays hidden until the first page is installed, which
        // always makes it visible.
        viewer.getTree().setVisible(!hideUntilUpdated);
        // Shows the model's current total and page before any read, with the buttons set from its
        // page index.
        updatePageLabel();
    }

    /** Reads the first page when the panel is first shown, then calls {@link #onActivated()}. */
    public void activate() {
        // Only the first activation reads a page; a read already running is not started twice, but
        // onActivated still runs on every call.
        if (!loaded && !loading) {
            showPage(0);
        }
        onActivated();
    }

    /** The panel was activated; subclasses record it. */
    public void onActivated() {
    }

    public DocsViewModel getModel() {
        return model;
    }

    /** The pairs of the page shown. */
    public List<DiffResult> getPairs() {
        return model.getPage();
    }

    /** The pairs of the selected rows (a selected field counts for its pair). */
    public List<DiffResult> getSelectedPairs() {
        List<DiffResult> selected = new ArrayList<>();
        // A selected field is mapped to its pair through its top ancestor. A selected root falls
        // back to a direct lookup. Selecting several fields of one pair yields that pair once.
        for (Object element : ((IStructuredSelection) viewer.getSelection()).toList()) {
            DiffResult pair = pairs.get(((FieldNode) element).getTopAncestor());
            if (pair == null) {
                pair = pairs.get(element);
            }
            if (pair != null && !selected.contains(pair)) {
                selected.add(pair);
            }
        }
        return selected;
    }

    /** Reads the page shown again (e.g. after a sync). */
    public void reload() {
        showPage(model.getPageIndex());
    }

    private void showPage(int index) {
        // A second call while a page is loading is dropped, so rapid clicks never start
        // overlapping reads.
        if (loading || isDisposed()) {
            return;
        }
        loading = true;
        previous.setEnabled(false);
        next.setEnabled(false);
        pageLabel.setText("Loading documents...");
        layout(true);
        // loadPage runs off the UI thread. Widgets are touched only inside asyncExec, which runs
        // on the UI thread.
        new NamedThread(() -> {
            List<DiffResult> page = model.loadPage(index);
            // Checked before asyncExec because getDisplay on a disposed widget fails.
            if (isDisposed()) {
                return;
            }
            getDisplay().asyncExec(() -> {
                // Checked again because the panel can be disposed between posting the runnable and
                // running it.
                if (isDisposed()) {
                    return;
                }
                loading = false;
                loaded = true;
                pairs.clear();
                List<FieldNode> roots = new ArrayList<>();
                // Each pair contributes one root, the tree chosen by primary, and the map is
                // rebuilt so lookups never reach nodes from the previous page.
                for (DiffResult pair : page) {
                    FieldNode root = primary(pair);
                    pairs.put(root, pair);
                    roots.add(root);
                }
                viewer.setInput(roots);
                viewer.getTree().setVisible(true);
                updatePageLabel();
            });
        }, "ComparisonPanel page").start();
    }

    private void updatePageLabel() {
        long total = model.getTotal();
        // For example, page index 2 with page size 50 and total 120 gives from 100 and to min(120,
        // 150) = 120, so the label reads "Documents 101-120 of 120". Next is enabled only while
        // index + 1 is below the page count.
        int from = model.getPageIndex() * model.getPageSize();
        long to = Math.min(total, from + model.getPageSize());
        pageLabel.setText(total == 0 ? "No documents" : "Documents " + (from + 1) + "-" + to + " of " + total);
        previous.setEnabled(!loading && model.getPageIndex() > 0);
        next.setEnabled(!loading && model.getPageIndex() + 1 < model.getPageCount());
        layout(true);
    }

    /** The tree the rows follow: the source, unless only the target has a document. */
    private static FieldNode primary(DiffResult pair) {
        SyncState state = pair.getSource().getComparison();
        // TARGET_ONLY_SOURCE_SIDE on the source root means the source has no document, so the row
        // follows the target tree.
        return state == SyncState.TARGET_ONLY_SOURCE_SIDE ? pair.getTarget() : pair.getSource();
    }

    private boolean isSourceTree(FieldNode node) {
        // A nested node finds its pair through its top ancestor and a root through itself. A node
        // with no pair is treated as lying in the source tree.
        DiffResult pair = pairs.get(node.getTopAncestor());
        if (pair == null) {
            pair = pairs.get(node);
        }
        return pair == null || primary(pair) == pair.getSource();
    }

    private FieldNode sourceSide(FieldNode node) {
        // A node of the shown tree is its own side; the other side is its owner, which
        // DiffResult's alignment links both ways for placeholders and which may be null, rendered
        // as an empty cell.
        return isSourceTree(node) ? node : node.getOwner();
    }

    private FieldNode targetSide(FieldNode node) {
        return isSourceTree(node) ? node.getOwner() : node;
    }

    private String fieldText(FieldNode node) {
        if (pairs.containsKey(node)) {
            DiffResult pair = pairs.get(node);
            // Only pair rows get a state suffix. Every state other than identical or one-sided
            // reads "different".
            String state = switch (pair.getState()) {
                case IDENTICAL -> "identical";
                case SOURCE_ONLY -> "only in source";
                case TARGET_ONLY -> "only in target";
                default -> "different";
            };
            return node.getName() + "  (" + state + ")";
        }
        return node.getName();
    }

    private String valueText(FieldNode node) {
        if (node == null) {
            return "";
        }
        // Roots show their _id value, or their name when they have none, rather than the whole
        // document.
        if (pairs.containsKey(node) || node.getParent() == null) {
            FieldNode id = node.getChild("_id");
            return id == null ? node.getName() : "{ _id: " + text.formattedValue(id) + " }";
        }
        // An UNDEFINED node with no value is an alignment placeholder, so the side that lacks the
        // field shows an empty cell.
        if (node.getFieldType() == FieldType.UNDEFINED && node.getValue() == null) {
            return "";
        }
        // Arrays are tested before composites so they show an element count rather than a field
        // count.
        if (node instanceof ArrayField) {
            return "[ " + node.getChildren().size() + " elements ]";
        }
        if (node instanceof CompositeField) {
            return "{ " + node.getChildren().size() + " fields }";
        }
        return text.formattedValue(node);
    }

    private void column(String title, int width, java.util.function.Function<FieldNode, String> label, Boolean sourceSide) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return label.apply((FieldNode) element);
            }

            @Override
            public Color getBackground(Object element) {
                FieldNode node = (FieldNode) element;
                // A null sourceSide marks the Field column, which colours by the node's own state.
                // true and false pick the source or target counterpart.
                FieldNode side = sourceSide == null ? node : sourceSide ? sourceSide(node) : targetSide(node);
                SyncState state = side == null ? null : side.getComparison();
                // Identical or unknown states keep the default background; every other state uses
                // its sync colour, which initColours sets up before any cell is drawn.
                return state == null || state == SyncState.IDENTICAL ? null : state.getSyncColour();
            }
        });
    }

    /** Pairs at the top, the fields of the row's tree below. */
    private final class PairContent implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object input) {
            return ((List<?>) input).toArray();
        }

        @Override
        public Object[] getChildren(Object element) {
            return ((FieldNode) element).getChildren().toArray();
        }

        @Override
        public Object getParent(Object element) {
            return ((FieldNode) element).getParent();
        }

        @Override
        public boolean hasChildren(Object element) {
            return !((FieldNode) element).getChildren().isEmpty();
        }
    }
}
