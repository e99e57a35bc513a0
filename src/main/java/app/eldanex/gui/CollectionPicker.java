/*
 * Shows the main window's open connections as tree roots, with their databases and collections
 * beneath, and lets the user pick from them. load builds the root list from the main window's
 * connections and keeps those that match the initial connection and the optional filter. It sets
 * that list as the viewer's input. populate, open and reload all go through load, and reload first
 * invalidates the current roots. The long constructor sets the filter after the short one has
 * already loaded, so it loads again and then maps the given sources to collection nodes to select
 * them.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

import app.utils.connman.Connection;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.ProjectNode;
import t3.utils.tree.TreeContentProvider;

/**
 * A tree of the open connections with their databases and collections, to pick collections from.
 * With an initial connection only that connection is shown.
 */
public class CollectionPicker extends Composite {

    /**
     * Viewer whose input is always the list of ProjectNode roots built by load; select and reload
     * rely on that.
     */
    private final TreeViewer viewer;
    private final Connection initialConnection;
    /** Which connections are shown; null for all. */
    private java.util.function.Predicate<Connection> connectionFilter;

    public CollectionPicker(Composite parent, boolean multiSelect, int style,
                            Consumer<IStructuredSelection> onSelectionChanged, Connection initialConnection) {
        super(parent, style);
        this.initialConnection = initialConnection;
        setLayout(new FillLayout());
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The multiSelect flag picks SWT.MULTI or SWT.SINGLE; the border and scroll bars are
        // always set.
        viewer = new TreeViewer(this, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | (multiSelect ? SWT.MULTI : SWT.SINGLE));
        viewer.setContentProvider(new TreeContentProvider(viewer, true));
        viewer.setLabelProvider(new LabelProvider());
        // Forwards every selection change to the callback, which may be null.
        viewer.addSelectionChangedListener(event -> {
            if (onSelectionChanged != null) {
                onSelectionChanged.accept(viewer.getStructuredSelection());
            }
        });
        load();
    }

    /**
     * A picker showing only the connections the filter accepts, with the given collections (sources of a
     * connection, database and collection) selected and shown. The flags say whether views, system collections,
     * databases and indexes can be picked; the last one whether the selection is revealed.
     */
    public CollectionPicker(Composite parent, boolean multiSelect, int style,
                            Consumer<IStructuredSelection> onSelectionChanged, Connection initialConnection,
                            List<?> selected, boolean views, boolean systemCollections, boolean databases,
                            boolean indexes, boolean revealSelection, java.util.function.Predicate<Connection> connectionFilter) {
        this(parent, multiSelect, style, onSelectionChanged, initialConnection);
        this.connectionFilter = connectionFilter;
        // Needed because the chained constructor loaded before connectionFilter was set.
        load();
        if (selected != null && !selected.isEmpty()) {
            select(selected, revealSelection);
        }
    }

    /** Selects the collections named by the sources (objects with getDatabase() and getCollection()). */
    private void select(List<?> sources, boolean reveal) {
        List<Object> targets = new ArrayList<>();
        Object input = viewer.getInput();
        // Nothing can be matched before the tree has an input.
        if (!(input instanceof List<?> roots)) {
            return;
        }
        for (Object source : sources) {
            // Sources of any other type are skipped without notice.
            if (!(source instanceof t3.utils.export.source.TaskPanelBase panel)) {
                continue;
            }
            for (Object root : roots) {
                ProjectNode project = (ProjectNode) root;
                // Only roots whose connection id equals the source's connection id are searched.
                if (!project.getConnection().getId().equals(panel.getConnectionId())) {
                    continue;
                }
                ContainerNode database = project.findDatabase(panel.getDatabase());
                // A missing database or collection leaves that source unmatched.
                CollectionTarget collection = database == null ? null : database.findCollection(panel.getCollection());
                if (collection != null) {
                    targets.add(collection);
                }
            }
        }
        // Sets the collected nodes even when none matched, which leaves nothing selected.
        viewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(targets), reveal);
    }

    /** Fills the tree again with the open connections. */
    public void populate() {
        load();
    }

    /**
     * Fills the tree from the connections open in the main window.
     */
    public void load() {
        List<ProjectNode> roots = new ArrayList<>();
        AppWindow window = AppWindow.getInstance();
        if (window != null && window.getMongoApp() != null) {
            for (ProjectNode node : window.getMongoApp().getNodes()) {
                // Example: with connections A and B open and initialConnection B, only B's node is
                // kept, and then only if the filter also accepts B.
                if ((initialConnection == null || node.getConnection().getId().equals(initialConnection.getId()))
                        && (connectionFilter == null || connectionFilter.test(node.getConnection()))) {
                    roots.add(node);
                }
            }
        }
        // The list is empty when the window or its connections do not exist yet.
        viewer.setInput(roots);
        // A single root is expanded one level so its databases show at once.
        if (roots.size() == 1) {
            viewer.expandToLevel(roots.get(0), 1);
        }
    }

    /**
     * Reads the databases and collections of the shown connections again.
     */
    public void reload() {
        Object input = viewer.getInput();
        if (input instanceof List<?> roots) {
            // Runs before load, so the input set there holds roots that are already invalidated.
            roots.forEach(root -> ((ConnectionTab) root).invalidate());
        }
        load();
    }

    /** Shows the picker with the open connections read afresh and gives it the focus. */
    public void open() {
        // Loads before showing, so connections opened since the last load appear.
        load();
        setVisible(true);
        viewer.getControl().setFocus();
    }

    public IStructuredSelection getSelection() {
        return viewer.getStructuredSelection();
    }
}
