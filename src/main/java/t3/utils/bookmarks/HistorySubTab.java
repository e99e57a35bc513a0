/*
 * Defines one tab of the history dialog, where most hooks default to doing nothing, so an
 * implementation overrides only what it has. The defaults chain into a few core calls: refresh
 * runs refreshTable then relayoutGrid; loadSelection, runLoadSelected and applyDefaultEntry all
 * end in applySelectedEntry; refreshButtons goes to updateToolbarState. The remaining defaults
 * show warnings and confirmations in the shell of a given root composite, with wording built from
 * getQueryType.
 */
package t3.utils.bookmarks;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

import app.utils.QueryTypeLabels;
import t3.eldanex.gui.history.HistoryEntry;
import t3.eldanex.gui.history.HistoryStore;
import t3.eldanex.gui.preview.QueryPreviewEditor;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * A tab of the query history dialog (the history, or the browser of saved queries): it builds its
 * content and acts on the selected entries.
 */
public interface HistorySubTab {

    /** The words the tab uses for its entries. */
    QueryTypeLabels getQueryType();

    /** Builds the tab's content in the parent and returns it. */
    Composite createControl(Composite parent);

    /** Brings the shown entries up to date. */
    default void refresh() {
        // Both hooks are no-ops by default, so refresh does nothing unless an implementation
        // overrides at least one of them.
        refreshTable();
        relayoutGrid();
    }

    /** Loads the selected entry into the tab the dialog was opened from (the Load button). */
    default void loadSelection() {
        applySelectedEntry();
    }

    void applySelectedEntry();

    /** Loads the selected entry and runs it. */
    default void runLoadSelected() {
        // Without an override, running is the same as loading: the entry is only applied.
        applySelectedEntry();
    }

    default void applyDefaultEntry() {
        // This goes through runLoadSelected, so overriding that method also changes the default
        // entry action.
        runLoadSelected();
    }

    void removeSelectedEntries();

    /** Removes every entry; tabs without such an action keep their entries. */
    default void clearAllEntries() {
    }

    /** Reloads the entries matching the keyword. */
    default void reload(String keyword, boolean init) {
        // The keyword and init flag are ignored here; only refreshTable runs, and it is itself a
        // no-op unless overridden.
        refreshTable();
    }

    default void applyInitialFilter() {
    }

    default void createHistoryToolbar(Composite panel) {
    }

    default void createBookmarkPanel(Composite panel) {
    }

    default void createPreviewEditor(Composite parent) {
    }

    default HistoryStore getHistoryStore() {
        // Null is the default, for tabs without a history store.
        return null;
    }

    default void setActive(boolean active) {
    }

    default void relayoutGrid() {
    }

    default void refreshTable() {
    }

    default void refreshButtons() {
        updateToolbarState();
    }

    default void updateToolbarState() {
    }

    default void clearSelection() {
    }

    default void dispose() {
    }

    /** Shows the first selected entry of the table in the preview, or the preview's hint. */
    default void bindPreview(QueryPreviewEditor preview, HistoryTable table) {
        if (preview == null || table == null) {
            return;
        }
        List<?> selection = table.getSelection();
        // Only the first selected row is shown, even when several are selected. The cast assumes
        // that rows are HistoryEntry objects, and null is passed when the selection is empty.
        preview.showEntry(selection.isEmpty() ? null : (HistoryEntry) selection.get(0));
    }

    /** Updates what depends on the previewed entry (the toolbar of a preview host). */
    default void refreshPreviewState() {
        // Tabs that are not a PreviewHost have nothing to update, so the call is skipped.
        if (this instanceof PreviewHost host) {
            host.refreshState();
        }
    }

    /** Warns and returns true when nothing is selected. */
    default boolean isInvalidSelection(Composite root, List<?> items) {
        // This delegates unchanged to isSelectionMissing, so the two names behave the same.
        return isSelectionMissing(root, items);
    }

    /** Warns and returns true when nothing is selected. */
    default boolean isSelectionMissing(Composite root, List<?> items) {
        if (items == null || items.isEmpty()) {
            // A null list and an empty list both warn; the query type is put into the text through
            // %s, that is, through its toString.
            MessageDialogs.showWarningMessage(root.getShell(), "Failed Operation",
                    String.format("Please make sure you have selected a %s.", getQueryType()));
            return true;
        }
        return false;
    }

    default boolean confirmRemove(Composite root, int count) {
        // A count of 1 picks the singular text; any other count, including 0, gets the plural text
        // with the number, for example 3 gives "remove the 3 selected entries".
        return MessageDialogs.confirmOk(root.getShell(), "Confirmation", count == 1
                ? "Are you sure you would like to remove the selected entry?"
                : "Are you sure you would like to remove the " + count + " selected entries?");
    }

    default boolean confirmDeletion(Composite root, int count) {
        // The singular text uses the query type's toString through concatenation; the plural text
        // uses getPluralName.
        return MessageDialogs.confirmOk(root.getShell(), "Confirmation", count == 1
                ? "Are you sure you would like to delete the selected " + getQueryType() + "?"
                : "Are you sure you would like to delete the " + count + " selected " + getQueryType().getPluralName() + "?");
    }

    default boolean confirmClear(Composite root, String what) {
        return MessageDialogs.confirmOk(root.getShell(), "Confirmation", "Are you sure you would like to clear " + what + "?");
    }
}
