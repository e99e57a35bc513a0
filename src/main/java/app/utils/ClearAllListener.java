/*
 * A single-selection tree viewer used as a flat table. Its content provider turns an array or
 * collection input into top-level rows with no children, and one built-in column labels each row.
 * That column's label provider calls overridable hooks for text, colour and font, so subclasses
 * change how rows look by overriding the hooks. Subclasses add further columns through the
 * protected viewer and column layout.
 */
package app.utils;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A flat list shown as a tree table (people with access to a shared folder, invitations): the input
 * is an array of rows; the first column shows each row's email (or its text), and subclasses add
 * their own columns. Subclasses may colour rows by state and pick the label font.
 */
public class ClearAllListener extends Composite {

    protected final TreeViewer treeViewer;
    protected final TreeColumnLayout columnLayout;
    protected final TreeViewerColumn firstColumn;

    /** Column widths (pixels) subclasses may use. */
    protected int narrowWidth;
    /**
     * These three widths are never set in this class, so they stay 0 unless a subclass assigns
     * them.
     */
    protected int mediumWidth;
    protected int wideWidth;

    public ClearAllListener(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // TreeColumnLayout has to be the layout of the tree's own parent, so the tree gets this
        // holder composite as its only child.
        Composite holder = new Composite(this, SWT.NONE);
        holder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        columnLayout = new TreeColumnLayout();
        holder.setLayout(columnLayout);

        treeViewer = new TreeViewer(holder, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        treeViewer.getTree().setHeaderVisible(true);
        treeViewer.getTree().setLinesVisible(false);
        treeViewer.setContentProvider(new RowContentProvider());

        firstColumn = new TreeViewerColumn(treeViewer, SWT.NONE);
        firstColumn.getColumn().setText("Email");
        firstColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return getLabelText(element);
            }

            @Override
            public Color getForeground(Object element) {
                // The pending colour wins; the active colour is used only when the pending one is
                // null, and null from both leaves the default colour.
                Color pending = getPendingColor(element);
                return pending != null ? pending : getActiveColor(element);
            }

            @Override
            public Font getFont(Object element) {
                return getLabelFont(element);
            }
        });
    }

    public TreeViewer getViewer() {
        return treeViewer;
    }

    /** The text of the first column: a person's email, else the row's text. */
    protected String getLabelText(Object element) {
        if (element instanceof ContextState person) {
            // A person with no email shows an empty cell rather than "null".
            return person.getEmail() == null ? "" : person.getEmail();
        }
        // Other rows use String.valueOf, so a null row shows "null".
        return String.valueOf(element);
    }

    /** The colour of a row that waits for something (e.g. an invitation not yet accepted), or null. */
    protected Color getPendingColor(Object element) {
        return null;
    }

    /** The colour of an active row, or null for the default. */
    protected Color getActiveColor(Object element) {
        return null;
    }

    /** The font of the first column, or null for the default. */
    protected Font getLabelFont(Object element) {
        return null;
    }

    /** Rows are the elements of the input array (or collection); they have no children. */
    private static final class RowContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // An array input is returned as is, without a copy; a collection is copied into a new
            // array; any other input, null included, gives no rows.
            if (input instanceof Object[] array) {
                return array;
            }
            if (input instanceof java.util.Collection<?> collection) {
                return collection.toArray();
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parent) {
            // No row has children, so the tree stays one level deep and shows no expand arrows.
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return false;
        }
    }
}
