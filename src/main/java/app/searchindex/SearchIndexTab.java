package app.searchindex;

import com.mongodb.MongoNamespace;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.pmw.tinylog.Logger;

import t3.common.util.result.SearchResult;
import app.eldanex.gui.ObjectType;
import app.eldanex.gui.TooltipOwner;
import app.search.index.ExceptionHolder;
import app.search.index.SearchIndexService;
import app.search.index.UnsupportedOperationResult;
import app.search.index.model.SearchIndexInfo;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;
import app.utils.connman.Connection;
import t3.utils.gui.dialogs.prefs.InfoLabelSection;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DocumentTab2;

/**
 * Tab that lists the search indexes of a MongoDB collection and lets the
 * user create, inspect and drop them.
 * Loading is asynchronous: the request is issued immediately and the view is
 * updated in the UI callback once the server has replied.
 *
 * <p>A deployment without search index support shows a notice instead of an
 * error.
 */
public final class SearchIndexTab extends DocumentTab2 implements Persistable
{
	/**
	 * Shown instead of an error when the server reports an UnsupportedOperationResult.
	 */
	private static final String						UNAVAILABLE_MESSAGE = "Search indexes are not available on this deployment.";
	
	
	private final String							database,
													collection;
	private final SearchIndexService				indexService;
	private final TooltipOwner						collectionPanel;
	private final InfoLabelSection					unavailableLabel,
											  		errorLabel;
	private final SearchIndexView					indexList;
	private final IndexToolBar						toolBar;
	
	private final SearchIndexActions			 	indexOperations;

	/**
	 * Future of the load in flight. refresh uses it to refuse overlapping loads.
	 */
	private CompletableFuture<Void> pendingLoad;
	
	private static final String TAB_ID = "SearchIndexTab";
	
	
	
	/**
	 * Builds the tab for a live connection and starts the first load at once.
	 */
	public static SearchIndexTab create(Composite parent, Connection connection, 
			String database, String collection)
	{
		var	tab	= new SearchIndexTab(parent, connection, database, collection, 
				new SearchIndexService());

				tab.initialize();
				tab.refresh();
		
		return tab;
	}

	/**
	 * Creates the search-index tab from persisted settings, restoring the
	 * connection and (re)loading the indexes asynchronously.
	 *
	 * @param settings persisted tab settings.
	 * @param params component parameters (containing the parent composite).
	 */
	public SearchIndexTab(SearchIndexTabDescriptor settings, ComponentParams params)
	{
		// No connection is passed here, and refresh returns early while getConnection is null.
		// Loading starts only from the restore callback below.
		this((Composite)params.get("parent"), null, 
				(String)settings.get("database"),
				(String)settings.get("collection"),
				new SearchIndexService());
		
		// After the state is restored, the header panel receives the connection and the first load
		// is issued.
		restoreConnection(settings, connection -> runAsync(() -> 
		{
            collectionPanel.setConnection(connection);
    		refresh();
		}));
	}
	
	/**
	 * Creates the search-index tab for the given connection/database/collection,
	 * wiring the header, toolbar, status labels and index list.
	 *
	 * @param parent the parent composite.
	 * @param connection the active MongoDB connection.
	 * @param database the target database name.
	 * @param collection the target collection name.
	 * @param indexService the service used to query search indexes.
	 */
	private SearchIndexTab(
			Composite parent, Connection connection, 
			String database, String collection, SearchIndexService indexService)
	{
		super(parent, SWT.NONE, connection);

		this.database			= database;
		this.collection 		= collection;
		this.indexService 		= indexService;
		
		setLayout(GridLayoutBuilder.createWithMargins().build());
		
		Composite headerArea	= new Composite(this, SWT.NONE);
		headerArea		 .setLayout(GridLayoutBuilder.createWithMargins().margins(8, 8, 5, 5).build());
		headerArea		 .setLayoutData(GridDataBuilder.create().grab(true, false).build());
		
		collectionPanel = TooltipOwner.create(headerArea, 
							connection, database, collection, ObjectType.COLLECTION,
								Optional.of("Search Indexes"));
		
		collectionPanel	.setLayoutData(GridDataBuilder.create().grab(true, false).build());
		
		SwtUtils.applyTabLayout(this);
		
		// The connection is supplied as a method reference, so the actions read whatever
		// connection the tab holds at call time.
		indexOperations			= new SearchIndexActions(this, this::getConnection, new MongoNamespace(database, collection), indexService);
		toolBar					= new IndexToolBar(this);
		
		Composite contentArea		= new Composite(this, SWT.NONE);
		contentArea	 	 .setLayout(GridLayoutBuilder.createWithMargins().margins(8, 8, 0, 8).spacing(0, 5).build());
		contentArea		 .setLayoutData(GridDataBuilder.create().grab(true, true).build());
		
		unavailableLabel	= createStatusLabel(contentArea, UNAVAILABLE_MESSAGE, MessageSeverity.WARNING);
		errorLabel			= createStatusLabel(contentArea, "", MessageSeverity.ERROR);
		
		indexList			= new SearchIndexView(contentArea);
		indexList			.setLayoutData(GridDataBuilder.create().grab(true, true).build());
		indexList			.addSelectionListener(this::updateButtons);

		KeyListeners.attachTo(indexList	.getTree(), createActionHandlers());
		new SearchIndexContextMenu(indexList.getTree(), this);
		
		// Nothing is selected yet, so only add (and refresh) can be enabled.
		updateButtons();
	}
	
	@Override
	public String getDatabase()
	{
		return database;
	}
	
	@Override
	public String getCollection()
	{
		return collection;
	}
	
	/**
	 * Reloads the indexes asynchronously. Issues the server request and
	 * returns immediately; the view is updated in the UI callback once
	 * the server has replied.
	 */
	void refresh()
	{
		// The connection is captured once so results are applied to the connection the request was
		// sent on.
		var	connection	= getConnection();
		
		if (connection == null)
			return;
		
		// A load still in flight wins. This call is dropped, not queued.
		if (pendingLoad != null && !pendingLoad.isDone())
			return;
		
		// exceptionally also catches failures thrown while applying the result in thenAccept. UI
		// work goes through runIfAlive, keyed on this tab.
		pendingLoad	= indexService.listSearchIndexesAsync(connection, database, collection)

						.thenAccept(result -> SwtUtils.runIfAlive(this, () -> onIndexesLoaded(connection, result)))

						.exceptionally(error ->
						{
				            Logger.warn(error, "Failed to list vector search indexes of {0}.{1}", database, collection);
				            
				            SwtUtils.runIfAlive(this, () -> showError("Unable to load search indexes", 
				            										messageOf(error)));

				            // Returning null completes pendingLoad normally, so the next refresh
				            // is allowed.
				            return null;
						});
	}

	/**
	 * Applies a load result to the view: indexes are displayed, an
	 * unsupported deployment shows the unavailable notice, and any other
	 * failure surfaces an error message.
	 */
	private void onIndexesLoaded(Connection connection, SearchResult<List<SearchIndexInfo>> result)
	{
		if (result.isSuccess())
		{
			applyIndexes(connection, result.getValue());
			setLabelVisible(unavailableLabel, false);
		}

		else if (result.getError() instanceof UnsupportedOperationResult)
		{
			// An unsupported deployment clears both the list and the navigator node, so no stale
			// indexes remain.
			applyIndexes(connection, List.of());
			setLabelVisible(unavailableLabel, true);
		}

		else
			showError("Unable to load search indexes", messageOf(((ExceptionHolder)result.getError()).getThrowable()));
	}

	/**
	 * Replaces the displayed indexes with the given list and clears any
	 * error message.
	 */
	private void applyIndexes(Connection connection, List<SearchIndexInfo> indexes)
	{
		// The navigator tree node is updated together with this tab's list.
		IndexViewUpdater.setIndexes(connection, database, collection, indexes);
		indexList.setItems(indexes);
		
		setLabelVisible(errorLabel, false);
	}
	
	private void showError(String title, String detail)
	{
		// Doubling & keeps it literal where & marks a mnemonic. "a & b" becomes "a && b".
		errorLabel.setText(title + ": " + detail.replace("&", "&&"));
		
		// The error and the unavailable notice are never shown together.
		setLabelVisible(unavailableLabel, false);
		setLabelVisible(errorLabel, true);
	}

	/**
	 * Creates a hidden status label (warning or error section)
	 * used to report availability or load problems.
	 */
	private InfoLabelSection createStatusLabel(Composite parent, String text, MessageSeverity severity)
	{
		var label = new InfoLabelSection(parent, text, severity);
		
		setLabelVisible(label, false);
		
		return label;
	}

	/**
	 * Shows or hides a status label, excluding it from the layout when hidden.
	 */
	private void setLabelVisible(InfoLabelSection label, boolean visible)
	{
		// Returns early when nothing changes, which avoids a needless relayout.
		if (SwtUtils.isDisposed(label) || label.getVisible() == visible)
			return;
		
		label.setVisible(visible);
		((GridData)label.getLayoutData()).exclude = !visible;
		
		label.getParent().layout(true, true);
	}
	
	/**
	 * Syncs the toolbar buttons to the current tree selection.
	 */
	private void updateButtons()
	{
		toolBar.updateButtons(indexList.getSelectedInfo().isPresent(), isReadOnly());
	}

	/**
	 * Opens the create-index dialog and refreshes the list once the
	 * index creation completes (or reports an error).
	 */
	public void createIndex()
	{
		// Enforced here as well as by the button state, because this method is public.
		if (!isReadOnly())
		{
			// The handler is replaced on every call. On success the list reloads, which is subject
			// to refresh dropping the call while a load is pending.
			indexOperations.setOnCreated(result -> SwtUtils.runIfAlive(this, () ->
			{
				if (result.isFailure())
					showError("Unable to create search index", 
								messageOf(((ExceptionHolder)result.getError()).getThrowable()));
				
				else
					refresh();
			}));
			
			indexOperations.showCreateDialog();
		}
	}
	
	public void dropIndex(SearchIndexInfo info)
	{
		if (!isReadOnly())
		{
			indexOperations.setOnDropped(result -> SwtUtils.runIfAlive(this, () ->
			{
				if (result.isFailure())
					showError("Unable to drop search index", 
								messageOf(((ExceptionHolder)result.getError()).getThrowable()));
				else
					refresh();
			}));
			
			indexOperations.dropIndex(info, new MongoNamespace(database, collection));
		}
	}

	/**
	 * Opens the read-only details dialog for the given index.
	 *
	 * @param info the index whose configuration is displayed.
	 */
	private void showIndexDetails(SearchIndexInfo info)
	{
		new IndexDetailsDialog(getShell(), info).open();
	}
	
	void viewSelectedIndex()
	{
		indexList.getSelectedInfo().ifPresent(this::showIndexDetails);
	}
	
	void dropSelectedIndex()
	{
		indexList.getSelectedInfo().ifPresent(this::dropIndex);
	}
	
	boolean hasSelection()
	{
		return indexList.getSelectedInfo().isPresent();
	}
	
	boolean isReadOnlyTab()
	{
		return isReadOnly();
	}
	
	private ShortcutTable createActionHandlers()
	{
		var	table	= new ShortcutTable();
		
			// The shortcut uses the same guard as the drop button, so a disabled button cannot be
			// bypassed by key.
			table	.bindAction(ShortcutAction.INDEX_DROP)
					.enabledWhen(() -> !isReadOnly() && hasSelection())
					.thenRun(this::dropSelectedIndex);
			
			table	.bindAction(ShortcutAction.INDEX_REFRESH)
					.thenRun(this::refresh);
		
		return table;
	}
	
    /**
     * Derives a human-readable message from a failure. Asynchronous
     * completion may wrap the cause in a {@link CompletionException}, so the
     * cause is preferred over the generic wrapper message.
     */
    private String messageOf(Throwable error)
    {
    	// Only one level is unwrapped. A CompletionException with a null cause is reported itself.
    	var	cause	= error instanceof CompletionException && error.getCause() != null
    					? error.getCause() : error;
    	
        // With no message, the class name is used, e.g. "NullPointerException".
        return cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
    }
    
	/**
	 * Serializes the tab state (selected database and collection) to settings.
	 *
	 * @return the persisted settings.
	 */
	public final SearchIndexTabDescriptor toSettings()
	{
		var	settings	= new SearchIndexTabDescriptor();
			
			saveState(settings);
			
			// These keys are read back by the descriptor constructor of this class.
			settings.put("database",   database);
			settings.put("collection", collection);

		settings.addPersistable(collectionPanel);
		
		return settings;
	}
	
	@Override
	public TabDescriptorBase getSavedState()
	{
		return toSettings();
	}
}
