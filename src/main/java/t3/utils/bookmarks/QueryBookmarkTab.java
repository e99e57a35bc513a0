/*
 * Builds the bookmark-browser tab of the query history dialog and reacts to its toolbar and grid.
 * createControl lays out the toolbar, a filter panel and a BookmarkBrowser grid, and the grid
 * reports selections back to updateButtons, applySelection and runLoadSelected. The apply, load
 * and edit actions each take the first selected bookmark, close the host window, load the query
 * asynchronously and pass it to the apply or load callback. root, toolbar and resultsGrid are only
 * set by createControl, so the actions depend on it having run first.
 */
package t3.utils.bookmarks;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.bookmark.BookmarkBrowser;
import t3.eldanex.gui.bookmark.ShellOwnership;
import app.eldanex.gui.queries.FolderEntry;
import t3.eldanex.gui.store.FolderRegistry;
import app.eldanex.gui.queries.QueryEntry;
import app.eldanex.gui.sqltab.SqlTabIds;
import sharing.QueryResource;
import t3.eldanex.gui.queries.SavedQuery;
import app.explorer.tree.BookmarkItem;
import app.resources.queries.tree.ExplorerItem;
import app.explorer.tree.ResourceItem;
import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.QueryTypeLabels;
import app.utils.bookmarks.editor.BookmarkEditorDialog;
import app.utils.gui.DraftState;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

/**
 * Provides the query bookmark tab
 */
public class QueryBookmarkTab implements HistorySubTab {
    private final QueryHistoryDialog host;
    private final QueryTabType tabType;
    private final FolderRegistry selectionType;
    private final BiConsumer onApply;
    private final BiConsumer onLoad;
    private final QueryTypeLabels queryType;
    private Composite root;
    public BookmarkBrowser resultsGrid;

    private QueryTabToolbar toolbar;
    private Composite formArea;

    public QueryBookmarkTab(QueryHistoryDialog host, QueryTabType tabType, FolderRegistry selectionType,
                            BiConsumer onApply, BiConsumer onLoad) {
        this.host = host;
        this.tabType = tabType;
        this.selectionType = selectionType;
        // Both callbacks are wrapped so they run through SwtUtils.runOnDisplay, because they are
        // invoked from loadAsync continuations rather than directly from a UI event.
        this.onApply = (entry, confirmed) -> SwtUtils.runOnDisplay(() -> onApply.accept(entry, confirmed));
        this.onLoad = (entry, confirmed) -> SwtUtils.runOnDisplay(() -> onLoad.accept(entry, confirmed));
        // Gives "script"/"scripts" labels for INTELLI_SHELL and "query"/"queries" for every other
        // tab type; the warning dialogs use these labels.
        queryType = QueryTabType.getQueryType(tabType);
    }

    @Override
    public QueryTypeLabels getQueryType() {
        return queryType;
    }

    @Override
    public Composite createControl(Composite parentComposite) {
        root = new Composite(parentComposite, SWT.NONE);
        root.setLayout(GridLayoutBuilder.create().build());
        formArea = new Composite(root, SWT.NONE);
        formArea.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        formArea.setLayout(GridLayoutBuilder.create().spacing(8, 5).build());

        // Add panel local navigation
        createBookmarkPanel(formArea);
        SwtUtils.layoutAll(root);

        Composite filterPanel = new Composite(root, SWT.NONE);
        filterPanel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Uses two columns when TEAM_SHARING is enabled and one otherwise.
        filterPanel.setLayout(GridLayoutBuilder.createColumns()
                .numColumns(FeatureFlag.TEAM_SHARING.isEnabled() ? 2 : 1)
                .spacing(8, 8)
                .margins(-1, 0)
                .build());

        Composite browserComposite = new Composite(root, SWT.NONE);
        browserComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        browserComposite.setLayout(GridLayoutBuilder.create().padding(8, 8, 0, 8).margins(0, 8).build());

        // The grid is created after createBookmarkPanel has set toolbar, so updateButtons has a
        // toolbar to enable or disable whenever the grid reports a selection.
        createGrid(filterPanel, browserComposite);

        // Queued through runOnDisplay rather than called inline, and relayoutGrid only refreshes
        // the filter panel once resultsGrid is non-null.
        SwtUtils.runOnDisplay(this::relayoutGrid);
        return root;
    }

    private void createGrid(Composite filterPanel, Composite browserComposite) {
        // The four grid callbacks are: item changes are ignored, ownership changes drive button
        // state, a chosen QueryEntry goes to applySelection, and a load request goes to
        // runLoadSelected.
        resultsGrid = new BookmarkBrowser(tabType, browserComposite, filterPanel, (Consumer<ResourceItem>) item -> {},
                (Consumer<ShellOwnership>)this::updateButtons, (Consumer<QueryEntry>)this::applySelection,
                (Consumer<Void>) ctx -> runLoadSelected());
    }

    /**
     * The argument is used only to reject folders. The query that gets applied is always the first
     * item of the grid's current selection, loaded asynchronously and passed on with confirmed set
     * to true.
     */
    public void applySelection(Object selection) {
        if(onApply == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        if(selection instanceof FolderEntry) {
            MessageDialogs.showWarningMessage(root.getShell(), "Failed Operation",
                    String.format("Please make sure you have selected a %s.", queryType));
            return;
        }

        List<BookmarkItem> selectedQueries = getSelectedItems();
        if(isSelectionMissing(root, selectedQueries)) {
            return;
        }

        // The host closes before loading finishes, so onApply receives the query after the dialog
        // is already gone.
        host.closeWindow();
        selectedQueries.get(0).loadAsync().thenAccept(query -> {
            Telemetry.INSTANCE.logBookmarkApplied(tabType, QueryOpenSource.QUERY_HISTORY_DOUBLE_CLICK);

            onApply.accept(query, true);
        });
    }

    private void updateButtons(ShellOwnership selectedObject) {
        // Save and the secondary action need an editable, unlocked, writable bookmark, while
        // delete also requires it not to be shared. For example, a shared editable bookmark
        // enables save but disables delete.
        boolean bookmarkSelected = selectedObject.canEdit && !selectedObject.locked;
        toolbar.setSaveEnabled(bookmarkSelected && !selectedObject.readOnly);
        toolbar.setSecondaryEnabled(bookmarkSelected && !selectedObject.readOnly);
        toolbar.setDeleteEnabled(selectedObject.canDelete && !selectedObject.locked && !selectedObject.shared);
    }

    @Override
    public void createBookmarkPanel(Composite root) {
        // The four toolbar callbacks map to edit, run, delete and close; close also opens the
        // queries menu after this dialog has shut.
        toolbar = new QueryTabToolbar(root, TabKind.BOOKMARK, tabType, (Consumer<Void>) ctx -> editSelected(),
                (Consumer<Void>) ctx -> onRunButton(), (Consumer<Void>) ctx -> onDeleteButton(),
                (Consumer<Void>) ctx -> { onCloseButton(); AppWindow.getInstance().openQueriesMenuItem_widgetSelected(); });
    }

    private void onDeleteButton() {
        removeSelectedEntries();
    }

    private void editSelected() {
        // The edit telemetry is logged with the final save status once the editor future
        // completes, not when the button is pressed.
        openBookmarkEditor()
                .thenAccept(status -> Telemetry.INSTANCE.logBookmarkEdited(tabType, HistoryAction.QUERIES_EDIT_BUTTON, status));
    }

    public void onRunButton() {
        runLoadSelected();
    }

    private void onCloseButton() {
        // resultsGrid stays null until createControl has run.
        if(resultsGrid != null) {
            // Unbinds the grid model before the theme is reapplied and the window closes.
            resultsGrid.unbindModel();
        }

        AppWindow.getInstance().applyTheme();
        host.closeWindow();
    }

    @Override
    public void setActive(boolean active) {
    }

    @Override
    public void relayoutGrid() {
        if(resultsGrid != null) {
            DraftState collectionFilterPanel = resultsGrid.getFilterPanel();
            if(!SwtUtils.isNull(collectionFilterPanel)) {
                collectionFilterPanel.refresh();
            }
        }

    }

    /**
     * Falls back to an empty list before the grid exists, so the selection checks in callers stop
     * early instead of failing.
     */
    public List<BookmarkItem> getSelectedItems() {
        if(resultsGrid != null) {
            return resultsGrid.getSelectedQueries();
        }
        return Collections.emptyList();
    }

    /**
     * Unlike applySelection, this also rejects an item whose isMissing is true, and it logs the
     * load-button source instead of the double-click source.
     */
    @Override
    public void applySelectedEntry() {
        List<BookmarkItem> selectedQueries = getSelectedItems();
        if(isSelectionMissing(root, selectedQueries)) {
            return;
        }

        if(isInvalidForLoad(root, selectedQueries.get(0))) {
            return;
        }

        host.closeWindow();
        selectedQueries.get(0).loadAsync().thenAccept(query -> {
            Telemetry.INSTANCE.logBookmarkApplied(tabType, QueryOpenSource.QUERY_HISTORY_LOAD_BUTTON);

            onApply.accept(query, true);
        });
    }

    @Override
    public void runLoadSelected() {
        if(onLoad == null) {
            Logger.debug("Consumer is null to apply method");
            return;
        }

        List<BookmarkItem> selectedQueries = getSelectedItems();
        if(isSelectionMissing(root, selectedQueries)) {
            return;
        }

        host.closeWindow();
        // Follows the same close-then-load sequence as the apply path but hands the query to
        // onLoad and records no telemetry.
        selectedQueries.get(0).loadAsync().thenAccept(query -> onLoad.accept(query, true));
    }

    @Override
    public void removeSelectedEntries() {
        List<BookmarkItem> selectedQueries = getSelectedItems();
        if(selectedQueries == null || selectedQueries.isEmpty()) {
            Logger.debug("No item selected");
            return;
        }

        // Nothing is deleted unless confirmDeletion, given the number of selected items, returns
        // true.
        if(!confirmDeletion(root, selectedQueries.size())) {
            return;
        }

        // The deletion runs off the UI thread. Only items whose resource is a QueryResource are
        // passed on; any other resource type is filtered out.
        CompletableFuture.runAsync(() -> FolderRegistry.deleteResources(selectedQueries.stream()
                .map(BookmarkItem::getResource).filter(QueryResource.class::isInstance)
                .map(QueryResource.class::cast).toList()));

        // The grid jumps to the root folder immediately, without waiting for the background
        // deletion to finish.
        resultsGrid.selectRootFolder();
    }

    @Override
    public void refreshButtons() {
    }

    @Override
    public void clearSelection() {

    }

    /**
     * Shows a warning and returns true when the bookmarked item is missing; otherwise returns
     * false and shows nothing.
     */
    private boolean isInvalidForLoad(Composite root, BookmarkItem item) {
        if(item.isMissing()) {
            MessageDialogs.showWarningMessage(root.getShell(), "Failed Operation",
                    String.format("Please make sure you have selected a valid %s to load.",
                            getQueryType()));
            return true;
        }
        return false;
    }

    /**
     * Resolves to a BookmarkSaveStatus. An empty selection gives SELECTION_FAILURE; a null saved
     * query, or a declined SQL feature prompt, gives NOT_SAVED; otherwise the status comes from
     * the editor dialog.
     */
    CompletableFuture openBookmarkEditor() {
        List<BookmarkItem> selectedQueries = getSelectedItems();
        if(isSelectionMissing(root, selectedQueries)) {
            return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_SELECTION_FAILURE);
        }

        BookmarkItem item = selectedQueries.get(0);
        SavedQuery query = item.getItem();
        if(query == null) { // no query to edit
            return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);
        }

        // Bookmarks whose key matches the SQL tab key need the SQL_QUERY feature, and the user is
        // prompted for it before the editor opens.
        if(SqlTabIds.sqlTabKey().equals(query.getDetails().getKey())) {
            if(!AppRuntime.promptForFeature(root.getShell(), Feature.SQL_QUERY)) {
                return CompletableFuture.completedFuture(BookmarkSaveStatus.BOOKMARK_NOT_SAVED);
            }
        }

        Telemetry.INSTANCE.logEditBookmarkOpened(tabType, HistoryAction.QUERIES_EDIT_BUTTON);

        // Passing runOnDisplay as the executor makes the dialog code run on the display thread,
        // after the asynchronous load has produced the saved query.
        return item.loadAsync().thenApplyAsync(saved -> {
            // The holders carry the dialog and its return code out of the redraw-disabled lambda,
            // because a lambda cannot assign local variables.
            AtomicReference<BookmarkEditorDialog> ref = new AtomicReference<>();
            AtomicInteger status = new AtomicInteger();
            SwtUtils.runWithDisabledRedraw(root, (Runnable) () -> {
                ref.set(new BookmarkEditorDialog(root.getShell(), saved));
                status.set(ref.get().open());
            });

            // Dialog cancelled or bookmark deleted: reset the selection to the root folder
            if(status.get() == Window.CANCEL || ref.get().isDeleted()) {
                if(resultsGrid.hasModel()) {
                    // After a cancel or delete, the model's selection is reset to a one-element
                    // list holding the root folder id as a string.
                    resultsGrid.getModel().setSelectedIds(Collections.singletonList(String.valueOf(FolderRegistry.getRootId())));
                }
                return ref.get().isDeleted() ? BookmarkSaveStatus.BOOKMARK_DELETED : BookmarkSaveStatus.BOOKMARK_NOT_SAVED;
            }

            // On a successful save, the grid selects the folder that the saved query belongs to
            // before the dialog's result is returned.
            resultsGrid.selectFolderById(saved.getFolderId());
            return ref.get().getResult();
        }, SwtUtils::runOnDisplay);
    }

    @Override
    public void dispose() {

    }
}
