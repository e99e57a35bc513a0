package app.searchindex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.pmw.tinylog.Logger;

import t3.common.util.result.FailureResult;
import app.search.index.SearchAccessPolicy;
import app.search.index.SearchIndexService;
import app.search.index.UnsupportedOperationResult;
import app.search.index.model.SearchIndexInfo;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.tree.InputAction;
import t3.utils.tree.ItemSource;
import t3.utils.tree.TreeItemBase;

/// In-memory cache of a collection's search indexes.
///
/// Tracks the loading life cycle ([#getLoadState()]) so the sidebar can show a "(...)" placeholder text while
/// a refresh is in flight.
public class SearchIndexCollection extends TreeItemBase implements InputAction, ItemSource {

	private static final String baseTitle = "Search Indexes";

	private final CollectionTarget collection;
	private final List<SearchIndexItem> indexes = new ArrayList<>();
	/**
	 * Moves NOT_LOADED to LOADING on refresh, then to LOADED or FAILED when the fetch ends. Read
	 * and written only under the lock below.
	 */
	private LoadState loadState = LoadState.NOT_LOADED;

	private final SearchIndexService indexService;
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
	private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
	/**
	 * Holds the fetch now in flight, so a refresh made before it finishes gets this same future
	 * instead of starting a second fetch.
	 */
	private CompletableFuture<?> pendingLoad;

	/// Creates the node for the given collection; the service is constructed internally.
	public SearchIndexCollection(CollectionTarget collection) {
		this.collection = collection;
		this.indexService = new SearchIndexService();
	}

	@Override
	public ConnectionTab getSource() {
		return collection;
	}

	@Override
	public String getName() {
		readLock.lock();
		try {
			// FAILED shows a count too, and markFailed clears the list first, so a failed load
			// reads "Search Indexes (0)".
			return switch (loadState) {
				case NOT_LOADED, LOADING -> baseTitle + " (...)";
				case LOADED, FAILED      -> baseTitle + " (" + indexes.size() + ")";
			};
		}
		finally {
			readLock.unlock();
		}
	}

	@Override
	public ContainerNode getRoot() {
		return collection.getDatabase();
	}

	/// Returns the [CollectionTarget] this node belongs to.
	public CollectionTarget getCollection() {
		return collection;
	}

	/// Returns the current [LoadState], consistently under the read lock.
	public LoadState getLoadState() {
		readLock.lock();
		try {
			return loadState;
		}
		finally {
			readLock.unlock();
		}
	}

	/// Returns a defensive copy of the cached indexes under the read lock, so callers can iterate it outside the
	/// lock.
	public List<SearchIndexItem> getIndexesCopy() {
		readLock.lock();
		try {
			return new ArrayList<>(indexes);
		}
		finally {
			readLock.unlock();
		}
	}

	/// Same as [#getIndexesCopy()].
	@Override
	public List<SearchIndexItem> getItems() {
		return getIndexesCopy();
	}

	/// Replaces the cached indexes and transitions to `LOADED`.
	///
	/// Called for both non-empty results and empty lists, so "0 indexes" naturally renders as `"Search Indexes (0)"`.
	/// @param indexes the freshly-fetched index list
	public void setIndexes(List<SearchIndexInfo> indexes) {
		writeLock.lock();
		try {
			// Clearing first makes this a replacement, not an append. LOADED is set in the same
			// locked block, so readers never see LOADED with a half-built list.
			this.indexes.clear();
			for (SearchIndexInfo index : indexes) {
				this.indexes.add(new SearchIndexItem(index, this));
			}
			this.loadState = LoadState.LOADED;
		}
		finally {
			writeLock.unlock();
		}
	}

	/// Forces the collection into [LoadState#FAILED], discarding any cached children.
	public void markFailed() {
		writeLock.lock();
		try {
			this.indexes.clear();
			this.loadState = LoadState.FAILED;
		}
		finally {
			writeLock.unlock();
		}
	}

	/// Resets the collection to [LoadState#NOT_LOADED], discarding any cached indexes.
	public void reset() {
		writeLock.lock();
		try {
			// Keep a LOADING state: the pending load's own outcome drives the next state.
			if (loadState == LoadState.LOADING) {
				// Returning early also keeps the cached indexes, so the sidebar keeps its "(...)"
				// until the pending load resolves it.
				return;
			}
			indexes.clear();
			loadState = LoadState.NOT_LOADED;
		}
		finally {
			writeLock.unlock();
		}
	}

	/// Fetches the current set of indexes from the service asynchronously.
	///
	/// Concurrent calls are coalesced. The collection's state transitions automatically (`LOADED`/`FAILED`) when
	/// the load completes.
	///
	/// For restricted collections the service is not called: the collection is stamped empty and the returned
	/// future completes with an [UnsupportedOperationResult] failure.
	///
	/// @return a future completing with the load result; fails when there is no connection
	public CompletableFuture refresh() {
		var connection = getConnection();
		if (connection == null) {
			Logger.warn("Cannot load search indexes for {0}: connection is null", collection.getDisplayName());
			return CompletableFuture.failedFuture(new RuntimeException("Connection is null"));
		}
		var database = collection.getDatabaseName();
		var name = collection.getName();
		// Restricted collections never set pendingLoad or LOADING. The failure comes back as a
		// normally completed future holding a FailureResult, not as an exceptional future.
		if (!SearchAccessPolicy.isNotRestricted(collection.getRestrictionFlag(), collection.getRestrictionOverride())) {
			// Stamp the collection empty so the sidebar renders "Search Indexes (0)" instead of leaving it in the
			// initial "(...)".
			setIndexes(List.of());
			return CompletableFuture.completedFuture(new FailureResult<>(new UnsupportedOperationResult()));
		}
		// Coalescing point: a second refresh during a fetch returns the pending future unchanged.
		if (pendingLoad != null && !pendingLoad.isDone()) {
			return pendingLoad;
		}
		writeLock.lock();
		try {
			// LOADING must be set before the fetch starts so getName shows "(...)" and reset
			// leaves the state alone until the result arrives.
			loadState = LoadState.LOADING;
		}
		finally {
			writeLock.unlock();
		}
		pendingLoad = indexService.listSearchIndexesAsync(connection, database, name)
				.whenComplete((result, ex) -> {
					if (result.isFailure()) {
						// An unsupported-operation failure is treated like the restricted path, as
						// an empty LOADED list, not as FAILED.
						if (result.getError() instanceof UnsupportedOperationResult) {
							setIndexes(List.of());
						}
						else {
							// Any other failure clears the cached indexes, so stale entries never
							// sit beside a FAILED state.
							markFailed();
						}
					}
					else {
						setIndexes((List<SearchIndexInfo>) result.getValue());
					}
				});
		return pendingLoad;
	}
}
