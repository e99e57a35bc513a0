/*
 * A composite that loads the entries of one resource kind from the matching local store, passes
 * them through ShareResourcesPage.mergeDuplicateUsers, and shows them in a check-box tree. Entries
 * form a flat list linked by parent ids. The inner content provider rebuilds the tree from that
 * list on every request, and loadEntries re-roots entries whose parent isn't listed so none is
 * lost. Checking or unchecking an element applies the same state to its whole subtree.
 * getSelectedResources returns only the checked non-folder entries, keyed by id.
 */
package t3.sharing.ui.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.pmw.tinylog.Logger;

import com.google.gson.JsonObject;

import app.utils.connman.ConnectionConfig;
import app.utils.connman.ConnectionManager;
import app.utils.connman.ExportUriDialog;
import sharing.ContextProvider;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.n.c.b.sharing.ShareResourcesPage;
import t3.sharing.ResourceEntry;
import t3.task.ContextEntry;
import t3.task.TaskRepository;

/**
 * Lists the local resources of one kind (MongoDB connections, SQL connections, tasks or saved
 * queries) in their folders, each with a check box, for copying into a shared folder. Checking a
 * folder checks what it holds.
 */
public class ResourceSelectionPanel extends Composite {

    /**
     * Type ids stored on connection and task entries. Saved queries instead use the type id of
     * each bookmark.
     */
    static final String CONNECTION_TYPE = "connection";
    static final String TASK_TYPE = "task";

    private final List<ResourceEntry> entries;
    private final CheckboxTreeViewer viewer;

    public ResourceSelectionPanel(Composite parent, ContextProvider kind) {
        super(parent, SWT.NONE);
        // Wrapped in a new ArrayList, so the panel owns the list the content provider reads from.
        this.entries = new ArrayList<>(ShareResourcesPage.mergeDuplicateUsers(loadEntries(kind)));
        setLayout(new GridLayout(1, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // With nothing to list, a label says so, for a description such as "Tasks" giving "There
        // are no tasks to copy." The empty tree is still created, so getSelectedResources keeps
        // working and returns an empty map.
        if (entries.isEmpty()) {
            new Label(this, SWT.NONE).setText("There are no " + kind.getDescription().toLowerCase() + " to copy.");
        }
        // SWT.MULTI allows several rows to be selected; the check state is kept apart from the
        // selection.
        viewer = new CheckboxTreeViewer(this, SWT.BORDER | SWT.MULTI);
        viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.setContentProvider(new EntryContentProvider());
        viewer.setLabelProvider(new LabelProvider());
        // The input is the entries list itself, but the content provider reads the field directly
        // and ignores the argument.
        viewer.setInput(entries);
        viewer.addCheckStateListener(event -> {
            // Without this, checking a folder would check only the folder. The grey state is
            // cleared because the whole subtree now shares one state.
            viewer.setSubtreeChecked(event.getElement(), event.getChecked());
            viewer.setGrayed(event.getElement(), false);
        });
        // Everything starts expanded, so nested resources are visible without opening folders.
        viewer.expandAll();
    }

    /** The checked resources (not folders), by id. */
    public Map<UUID, ResourceEntry> getSelectedResources() {
        Map<UUID, ResourceEntry> selected = new LinkedHashMap<>();
        // Once the tree is disposed the viewer can no longer be queried, so an empty map is
        // returned.
        if (viewer.getTree().isDisposed()) {
            return selected;
        }
        // Folders are skipped, since checking them already checked their children. LinkedHashMap
        // keeps the order in which the viewer returns the checked elements.
        for (Object checked : viewer.getCheckedElements()) {
            ResourceEntry entry = (ResourceEntry) checked;
            if (!entry.isFolder()) {
                selected.put(entry.getId(), entry);
            }
        }
        return selected;
    }

    private static Collection<ResourceEntry> loadEntries(ContextProvider kind) {
        List<ResourceEntry> list = new ArrayList<>();
        String group = kind.getDescription();
        try {
            // Each kind reads its own store. An exception anywhere is logged, and whatever was
            // added before it is kept.
            switch (kind) {
                case MONGODB_CONNECTION -> {
                    for (ConnectionConfig config : ConnectionManager.getInstance().getConnections()) {
                        if (config.isFolder()) {
                            // Connection folders keep their own parent id, so the tree can rebuild
                            // their nesting.
                            list.add(ResourceEntry.folder(config.getId(), config.getParentId(), config.getName(), group));
                        } else {
                            // The content carries the name and the connection string that
                            // ExportUriDialog.toUri produces with false as its second argument.
                            JsonObject content = new JsonObject();
                            content.addProperty("name", config.getName());
                            content.addProperty("uri", ExportUriDialog.toUri(config, false));
                            list.add(ResourceEntry.resource(config.getId(), config.getParentId(), config.getName(), group,
                                    CONNECTION_TYPE, content));
                        }
                    }
                }
                // Saved queries are walked recursively from the registry root, and entries
                // directly under the root get a null parent.
                case BOOKMARK -> addQueries(list, FolderRegistry.getRootId(), null, group);
                case TASK -> {
                    for (ContextEntry task : TaskRepository.getInstance().getEntries()) {
                        JsonObject content = new JsonObject();
                        content.addProperty("id", String.valueOf(task.getId()));
                        content.addProperty("name", task.getName());
                        // Tasks are listed flat, with no parent, and the id is stored in the
                        // content as text.
                        list.add(ResourceEntry.resource(task.getId(), null, task.getName(), group, TASK_TYPE, content));
                    }
                }
                case SQL_CONNECTION -> {
                    // SQL connections are kept with the SQL tabs; none are stored for sharing.
                }
            }
        } catch (RuntimeException e) {
            Logger.error(e, "Could not list the {}", group);
        }
        // Entries whose parent isn't listed become top-level entries.
        List<UUID> ids = list.stream().map(ResourceEntry::getId).toList();
        // For example, a query whose folder failed to load keeps a parent id that isn't in ids. It
        // is then shown at the top level instead of vanishing from the tree.
        list.stream().filter(e -> e.getParentId() != null && !ids.contains(e.getParentId()))
                .forEach(e -> e.setParentId(null));
        return list;
    }

    private static void addQueries(List<ResourceEntry> list, UUID folderId, UUID parentId, String group) {
        for (BookmarkEntry entry : FolderRegistry.INSTANCE.getChildren(folderId)) {
            if (entry.isFolder()) {
                list.add(ResourceEntry.folder(entry.getId(), parentId, entry.getName(), group));
                // The folder's own id becomes the parent of everything found below it, and the
                // recursion goes as deep as the folders are nested.
                addQueries(list, entry.getId(), entry.getId(), group);
            } else {
                JsonObject content = new JsonObject();
                content.addProperty("name", entry.getName());
                // The content records name, type id and query text, and the entry's own type id
                // also comes from the bookmark.
                content.addProperty("typeId", entry.getTypeId());
                content.addProperty("query", entry.getQueryText());
                list.add(ResourceEntry.resource(entry.getId(), parentId, entry.getName(), group, entry.getTypeId(),
                        content));
            }
        }
    }

    /** Entries with no parent are the roots; a folder's children are the entries naming it as parent. */
    private final class EntryContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object input) {
            // Roots are the entries with a null parent, which includes those re-rooted by
            // loadEntries.
            return entries.stream().filter(e -> e.getParentId() == null).toArray();
        }

        @Override
        public Object[] getChildren(Object parent) {
            UUID id = ((ResourceEntry) parent).getId();
            // Each call scans the whole list, so children appear in list order.
            return entries.stream().filter(e -> Objects.equals(e.getParentId(), id)).toArray();
        }

        @Override
        public Object getParent(Object element) {
            UUID parentId = ((ResourceEntry) element).getParentId();
            // A root's null parent id equals no entry's id, so roots report a null parent.
            return entries.stream().filter(e -> e.getId().equals(parentId)).findFirst().orElse(null);
        }

        @Override
        public boolean hasChildren(Object element) {
            // An empty folder shows no expand arrow. A resource never shows one, even if some
            // entry names it as its parent.
            return ((ResourceEntry) element).isFolder() && getChildren(element).length > 0;
        }
    }
}
