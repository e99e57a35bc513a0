/*
 * Shows a FieldNode tree in a JFace TreeViewer with three columns and lets the user pick a masking
 * action per field from a read-only combo. The tree never changes a node itself: a pick that
 * differs from the node's action goes to the rule listener. The tree shows a change only after
 * refresh, addNode or applyModel. The root comes from the model given to applyModel, and its
 * children become the top rows.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

import app.utils.document.FieldType;

/**
 * The fields of a data masking unit as a tree: name, type and what is done with each field; the masking column
 * can be edited (the change is handed to the rule listener).
 */
public class MaskingTree extends Composite {

    private final TreeViewer viewer;
    private TargetModel model;
    /**
     * A no-op default, so setValue can call it before any listener has been set.
     */
    private BiConsumer<FieldNode, ChildFieldAction> ruleListener = (node, action) -> {
    };

    public MaskingTree(Composite parent, int style) {
        super(parent, style);
        setLayout(new FillLayout());
        viewer = new TreeViewer(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTree().setHeaderVisible(true);
        viewer.getTree().setLinesVisible(true);
        viewer.setContentProvider(new ITreeContentProvider() {
            @Override
            public Object[] getElements(Object input) {
                // The input is the root node, so its children are the top rows and the root itself
                // is never shown.
                return ((FieldNode) input).getChildren().toArray();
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
        });
        column("Field", 220, node -> node.getName() + (node.isAdded() ? " (added)" : ""));
        // Only types that are an app.utils.document.FieldType get a description; any other type
        // shows an empty cell.
        column("Type", 120, node -> node.getPath().getType() instanceof FieldType type ? type.getDescription() : "");
        TreeViewerColumn masking = column("Masking", 200, node -> node.getChildAction().getLabel());
        // Labels are filled in values() order, so a combo index equals the action's ordinal.
        // getValue returns that ordinal and setValue maps it back through the same array.
        ChildFieldAction[] actions = ChildFieldAction.values();
        String[] labels = new String[actions.length];
        for (int i = 0; i < actions.length; i++) {
            labels[i] = actions[i].getLabel();
        }
        CellEditor editor = new ComboBoxCellEditor(viewer.getTree(), labels, SWT.READ_ONLY);
        masking.setEditingSupport(new EditingSupport(viewer) {
            @Override
            protected CellEditor getCellEditor(Object element) {
                return editor;
            }

            @Override
            protected boolean canEdit(Object element) {
                return true;
            }

            @Override
            protected Object getValue(Object element) {
                return ((FieldNode) element).getChildAction().ordinal();
            }

            @Override
            protected void setValue(Object element, Object value) {
                int index = (Integer) value;
                // The combo gives -1 when nothing is selected. Both that case and picking the
                // current action are ignored.
                if (index >= 0 && actions[index] != ((FieldNode) element).getChildAction()) {
                    // The node itself is left as it is; only the listener sees the choice.
                    ruleListener.accept((FieldNode) element, actions[index]);
                }
            }
        });
    }

    /**
     * Creates a column whose cell text comes from the given function, applied to each FieldNode.
     */
    private TreeViewerColumn column(String title, int width, java.util.function.Function<FieldNode, String> text) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        column.getColumn().setText(title);
        column.getColumn().setWidth(width);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return text.apply((FieldNode) element);
            }
        });
        return column;
    }

    /** Told when the user picks another masking for a field. */
    public void setRuleListener(BiConsumer<FieldNode, ChildFieldAction> listener) {
        this.ruleListener = listener;
    }

    /** The selected field, or null. */
    public FieldNode getSelectedNode() {
        Object selected = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
        return selected instanceof FieldNode node ? node : null;
    }

    /** The document node all fields hang below, or null before a model is shown. */
    public FieldNode getRootNode() {
        return model == null ? null : model.getRoot();
    }

    /** Shows a field just added to the model and selects it. */
    public void addNode(FieldNode node) {
        // The refresh must come first so the viewer has an item to select for the new node.
        // Passing true scrolls that item into view.
        viewer.refresh();
        viewer.setSelection(new StructuredSelection(node), true);
    }

    /** Shows the model (again, e.g. after its fields were replaced). */
    public void applyModel(TargetModel model) {
        this.model = model;
        viewer.setInput(model.getRoot());
        // Opens the tree two levels deep, so the top-level fields show their direct embedded
        // fields.
        viewer.expandToLevel(2);
    }

    public void refresh() {
        viewer.refresh();
    }
}
