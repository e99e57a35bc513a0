package app.searchindex;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.MenuItems;
import app.eldanex.gui.SelectionElements;
import app.eldanex.gui.PluginContext;
import app.eldanex.gui.ReadOnlyChecks;
import t3.utils.swt.SwtUtils;

/// Adds search-index-specific items to the sidebar context [Menu] when the tree selection is a search-index
/// collection folder or an individual search-index item.
///
/// The refresh callback marshals the viewer refresh through [SwtUtils#runInUi(Display, Runnable)] onto the UI
/// thread.
public final class SearchIndexMenuContributor {
	private final PluginContext context;

	public SearchIndexMenuContributor(PluginContext context) {
		this.context = context;
	}

	/// Populates the folder menu for the current tree selection.
	///
	/// Behavior depends on the selection shape:
	/// - Exactly one [SearchIndexCollection]: "Open Search Indexes" (opens / focuses the [SearchIndexTab]),
	///   "Add Search Index..." (unless read-only), and "Refresh" (re-runs [SearchIndexCollection#refresh()]
	///   followed by a viewer refresh on the UI thread).
	/// - Otherwise: no items are added.
	///
	/// @param menu the context menu being populated
	public void addMenuItems(Menu menu) {
		var selection = SelectionElements.forSelection(context.getSelection());
		var collections = selection.ofType(SearchIndexCollection.class);
		// With zero selected, or several, nothing is added, so multi-selection gets no
		// search-index items.
		if (collections.size() != 1) {
			return;
		}
		var collection = collections.get(0);
		MenuItems.addItem(menu, "Open Search Indexes", () -> SearchIndexOpener.openSearchIndexes(collection.getCollection()));
		if (!ReadOnlyChecks.isReadOnly(collection)) {
			// Read-only collections offer only Open and Refresh.
			MenuItems.addItem(menu, "Add Search Index...", () -> applyToIndex(collection, SearchIndexTab::createIndex));
		}
		MenuItems.addSeparator(menu);
		// whenComplete runs on success and on failure, including the "connection is null" failure,
		// so the label is always refreshed. The callback may run off the UI thread, which is why
		// it goes through runInUi.
		MenuItems.addItem(menu, "Refresh", () ->
			collection.refresh().whenComplete((v, t) ->
				SwtUtils.runInUi(context.getDisplay(), (Runnable) () -> refreshView(collection))
			)
		);
	}

	/// Populates the per-index menu for the current tree selection.
	///
	/// Behavior depends on the selection shape:
	/// - Exactly one [SearchIndexItem]: "Open Search Indexes" (opens / focuses the [SearchIndexTab]) and, unless
	///   read-only, "Drop Search Index".
	/// - Otherwise: no items are added.
	///
	/// @param menu the context menu being populated
	public void addDropMenuItems(Menu menu) {
		var selection = SelectionElements.forSelection(context.getSelection());
		var indexes = selection.ofType(SearchIndexItem.class);
		if (indexes.size() != 1) {
			return;
		}
		var index = indexes.get(0);
		// Opens the tab of the index's parent collection, not a tab for the single index.
		MenuItems.addItem(menu, "Open Search Indexes", () -> SearchIndexOpener.openSearchIndexes(index.getFolder().getCollection()));
		MenuItems.addSeparator(menu);
		if (!ReadOnlyChecks.isReadOnly(index)) {
			// The drop request goes through the parent collection's tab, opened or focused first.
			MenuItems.addItem(menu, "Drop Search Index", () -> applyToIndex(index.getFolder(), (tab) -> tab.dropIndex(index.getIndex())));
		}
	}

	/// Opens (or focuses) the [SearchIndexTab] for the given collection, then hands the tab to the consumer.
	/// No-op if no tab is returned.
	private void applyToIndex(SearchIndexCollection collection, Consumer<SearchIndexTab> consumer) {
		// Open returns an Optional, so when no tab can be opened the action silently does nothing.
		SearchIndexOpener.openSearchIndexes(collection.getCollection()).ifPresent(consumer);
	}

	/// Refreshes the sidebar tree.
	private void refreshView(SearchIndexCollection collection) {
		// Refresh the collection node so its label updates from "(...)" to the resolved count.
		context.getViewer().refresh(collection, true);
	}
}
