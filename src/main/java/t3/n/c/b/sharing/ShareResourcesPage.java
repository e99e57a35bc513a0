/*
 * Shows a wizard page with one selection panel per shareable resource kind, each on a tab, and
 * gathers the chosen resources into one map while recording how many were picked per kind. Each
 * panel is created through createChild with a factory method that also stores it in a field; the
 * task panel exists only when its feature flag is on, so later calls check every panel for null.
 * finishLayout turns off deferred layout on whichever panels exist. The static mergeDuplicateUsers
 * stands apart from the page, collapsing matching sibling entries in repeated passes and returning
 * them grouped by collection and sorted.
 */
package t3.n.c.b.sharing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import sharing.ContextProvider;
import t3.sharing.ResourceEntry;
import t3.sharing.ui.access.ResourceSelectionPanel;
import app.utils.FeatureFlag;
import app.utils.ListSorter;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.wizard.BasePage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;

/**
 * A wizard page to show all shareable resources for selection
 */
public class ShareResourcesPage extends BasePage {
    private ResourceSelectionPanel mongoPanel;
    private ResourceSelectionPanel sqlPanel;
    private ResourceSelectionPanel taskPanel;
    private ResourceSelectionPanel bookmarkPanel;

    /**
     * Keyed by the kind's description; filled only by collectSelectedResources and never cleared,
     * so a kind whose selection later becomes empty keeps its earlier count.
     */
    private Map connectionCounts = new HashMap();

    protected ShareResourcesPage() {
        super("");
    }

    @Override
    protected void buildContent(final Composite parent) {
        Label heading = new Label(parent, SWT.NONE);
        heading.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, SwtUtils.getDisplay()));
        heading.setText("Copy resources to the shared folder");
        heading.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        Label description = new Label(parent, SWT.NONE);
        description.setText("Select the resources to be copied to the shared folder.");
        description.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        PipelineBar pipelineBar = new PipelineBar(parent, true);
        pipelineBar.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        pipelineBar.addTab("Connections", SwtUtils.createChild(pipelineBar, this::createMongoPanel));
        pipelineBar.addTab("SQL Connections", SwtUtils.createChild(pipelineBar, this::createSqlPanel));
        // With the flag off no task tab is added and taskPanel stays null.
        if (FeatureFlag.SHAREABLE_TASKS.isEnabled()) {
            pipelineBar.addTab("Tasks", SwtUtils.createChild(pipelineBar, this::createTaskPanel));
        }
        pipelineBar.addTab("Queries", SwtUtils.createChild(pipelineBar, this::createBookmarkPanel));
    }
    
    public void finishLayout() {
    	if(mongoPanel != null) {
    		mongoPanel.setLayoutDeferred(false);
    	}
    	if(sqlPanel != null) {
    		sqlPanel.setLayoutDeferred(false);
    	}
    	if(taskPanel != null) {
    		taskPanel.setLayoutDeferred(false);
    	}
    	if(bookmarkPanel != null) {
    		bookmarkPanel.setLayoutDeferred(false);
    	}
    }

    private Composite createMongoPanel(Composite parent) {
        mongoPanel = new ResourceSelectionPanel(parent, ContextProvider.MONGODB_CONNECTION);
        return mongoPanel;
    }

    private Composite createSqlPanel(Composite parent) {
        sqlPanel = new ResourceSelectionPanel(parent, ContextProvider.SQL_CONNECTION);
        return sqlPanel;
    }

    private Composite createTaskPanel(Composite parent) {
        taskPanel = new ResourceSelectionPanel(parent, ContextProvider.TASK);
        return taskPanel;
    }

    private Composite createBookmarkPanel(Composite parent) {
        bookmarkPanel = new ResourceSelectionPanel(parent, ContextProvider.BOOKMARK);
        return bookmarkPanel;
    }

    @Override
    public boolean canFlipToNextPage() {
        // The page never lets the wizard move forward.
        return false;
    }

    @Override
    public boolean isComplete() {
        return super.isComplete();
    }

    public Map collectSelectedResources() {
        // Panels are merged in the order connections, SQL, tasks, queries; a key found in two
        // panels keeps the later panel's value.
        Map results = new HashMap();
        if (mongoPanel != null) {
            Map selected = mongoPanel.getSelectedResources();
            results.putAll(selected);
            if (!selected.isEmpty()) {
            	connectionCounts.put(ContextProvider.MONGODB_CONNECTION.getDescription(), selected.size());
            }
        }
        if (sqlPanel != null) {
            Map selected = sqlPanel.getSelectedResources();
            results.putAll(selected);
            if (!selected.isEmpty()) {
            	connectionCounts.put(ContextProvider.SQL_CONNECTION.getDescription(), selected.size());
            }
        }
        if (taskPanel != null) {
            Map selected = taskPanel.getSelectedResources();
            results.putAll(selected);
            if (!selected.isEmpty()) {
            	connectionCounts.put(ContextProvider.TASK.getDescription(), selected.size());
            }
        }
        if (bookmarkPanel != null) {
            Map selected = bookmarkPanel.getSelectedResources();
            results.putAll(selected);
            if (!selected.isEmpty()) {
            	connectionCounts.put(ContextProvider.BOOKMARK.getDescription(), selected.size());
            }
        }
        return results;
    }
    
    public Map getConnectionCounts() {
    	return connectionCounts;
    }
    
    // Merges matching entries until the count no longer changes, then sorts the entries of each collection.
    public static Collection<ResourceEntry> mergeDuplicateUsers(Collection<ResourceEntry> users) {
        // Each pass can re-parent children onto one survivor, making them siblings that match only
        // in the next pass; for example, children B and B2 of merged folders A and A2 merge one
        // pass after A and A2 do.
        int originalSize;
        do {
            originalSize = users.size();
            users = dedupeOnce(users);
        } while (users.size() != originalSize);
        
        var sorted = new ArrayList<ResourceEntry>();
        // The LinkedHashMap keeps collections in order of first appearance, and each group is
        // sorted with MemberAdapter before being appended.
        users.stream().collect(Collectors.groupingBy(f -> f.getCollectionInfo(), LinkedHashMap::new, Collectors.toList())).forEach((k, ent) -> {
        	ListSorter.sort(ent, new MemberAdapter());
        	sorted.addAll(ent);
        });
 
        return sorted;
    }

    // Maps each entry to the first matching sibling under the same parent, re-parents children accordingly
    // and keeps only the entries that map to themselves.
    private static Collection<ResourceEntry> dedupeOnce(Collection<ResourceEntry> users) {
        var resolved = new ArrayList<ResourceEntry>();
        var mappings = new HashMap<UUID, UUID>();
        // Parent ids are wrapped in Optional because groupingBy refuses a null key, and entries
        // without a parent still form one group.
        var rx = users.stream().collect(Collectors.groupingBy(rx2 -> Optional.ofNullable(rx2.getParentId())));
        rx.values().forEach((e) -> {
            e.forEach((fx) -> {
                // A mergeable entry maps to the first entry in its group that it matches, which
                // can be itself; otherwise it maps to its own id.
                mappings.put(fx.getId(), e.stream().filter((fy) -> fx.isMergeable() && fx.matches(fy)).map(ResourceEntry::getId).findFirst().orElse(fx.getId()));
            });
        });
        users.forEach((f) -> {
            var originalId = f.getParentId();
            // Children of a dropped duplicate move under the surviving entry; a parent id absent
            // from the mappings stays unchanged.
            f.setParentId(mappings.getOrDefault(originalId, originalId));
            var newId = f.getId();
            // Only entries mapped to themselves survive, though every entry, dropped or kept, has
            // already had its parent rewritten.
            if (Objects.equals(newId, mappings.get(newId))) {
                resolved.add(f);
            }
        });
        return resolved;
    }
}
