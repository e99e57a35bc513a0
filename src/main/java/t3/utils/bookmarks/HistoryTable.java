/*
 * Shows history entries in a JFace table and filters them by text. The constructor builds a
 * DraftState filter panel in filterArea, with this table as its FilterableView. It also builds a
 * text column (drawn by HistoryLabelProvider), an optional time column, a TextFilter, a selection
 * listener and a context menu that is rebuilt on every right-click. The filter state lives in
 * filterText and matchCase: searchBookmarks and the filter callbacks change it, and each viewer
 * refresh applies it again through matches. handleSelection caches the first selected entry and
 * keeps the preview host in step.
 */
package t3.utils.bookmarks;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

import app.utils.gui.DraftState;
import app.utils.gui.FilterableView;
import t3.eldanex.gui.history.HistoryEntry;

/**
 * The table of a query history tab: one row per entry (its text and when it ran), filtered by the
 * filter panel above it. Selecting a row previews it, double-clicking applies it, right-clicking
 * opens the entry menu.
 */
public class HistoryTable implements FilterableView {

    /**
     * Caps the label length in formatLabel; longer text is cut to this many characters and "..."
     * is appended, so a label can reach 203 characters.
     */
    private static final int MAX_LABEL = 200;
    /**
     * withZone lets the formatter print zone-less temporals such as Instant; the zone is read
     * once, when the class loads.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    /**
     * This tab receives applySelectedEntry on a default selection and is also handed to each
     * context menu.
     */
    final HistorySubTab subTab;
    private final PreviewHost previewHost;
    private final TableViewer viewer;
    private final DraftState draftState;
    /**
     * Empty means no filter. matches and isFilterActive both call isEmpty on it, so it must never
     * be null, which is why searchBookmarks maps null to empty.
     */
    private String filterText = "";
    private boolean matchCase;
    /**
     * This list is the viewer's input; setEntries replaces it rather than changing it.
     */
    private List<HistoryEntry> entries = new ArrayList<>();
    /** The entry last selected in the table. */
    HistoryEntry selectedEntry;

    public HistoryTable(Composite parent, QueryTabType tab, HistorySubTab subTab, List<String> columnTitles,
            PreviewHost previewHost, Composite filterArea) {
        this.subTab = subTab;
        this.previewHost = previewHost;
        // The filter panel is created in filterArea and calls back into this table through the
        // FilterableView methods below.
        this.draftState = new DraftState(filterArea, SWT.NONE, this, false, false, false, true);

        // The table gets its own composite because TableColumnLayout must lay out a composite
        // whose only child is the table; the layout shares the width by weight, 70 to 30.
        Composite tableArea = new Composite(parent, SWT.NONE);
        tableArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        TableColumnLayout layout = new TableColumnLayout();
        tableArea.setLayout(layout);
        // MULTI lets several rows be selected; that selection feeds the context menu and
        // getSelection.
        viewer = new TableViewer(tableArea, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION | SWT.V_SCROLL);
        viewer.getTable().setHeaderVisible(true);
        // ArrayContentProvider takes the List input directly, so every element becomes a row.
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        TableViewerColumn text = new TableViewerColumn(viewer, SWT.NONE);
        // An empty title list still gives a text column, only without header text.
        text.getColumn().setText(columnTitles.isEmpty() ? "" : columnTitles.get(0));
        text.setLabelProvider(new HistoryLabelProvider(this));
        layout.setColumnData(text.getColumn(), new ColumnWeightData(70));
        // The time column exists only when a second title is given; otherwise the text column
        // fills the table alone.
        if (columnTitles.size() > 1) {
            TableViewerColumn time = new TableViewerColumn(viewer, SWT.NONE);
            time.getColumn().setText(columnTitles.get(1));
            time.setLabelProvider(new ColumnLabelProvider() {
                @Override
                public String getText(Object element) {
                    // Rows without a creation time, and elements that are not entries, show an
                    // empty cell instead of reaching the formatter.
                    return element instanceof HistoryEntry entry && entry.getCreated() != null
                            ? TIME_FORMAT.format(entry.getCreated()) : "";
                }
            });
            layout.setColumnData(time.getColumn(), new ColumnWeightData(30));
        }
        // TextFilter is evaluated again on every viewer refresh, so a filter change shows only
        // after refresh is called.
        viewer.addFilter(new TextFilter());
        viewer.getTable().addSelectionListener(new TabSelectionAdapter(this));
        viewer.getTable().addListener(SWT.MenuDetect, event -> {
            // The previous menu is disposed first so menus don't pile up on the table; each new
            // menu is built from the selection at the moment of the click.
            Menu old = viewer.getTable().getMenu();
            if (old != null) {
                old.dispose();
            }
            new HistoryContextMenu(tab, subTab, viewer.getTable()).createContextMenu(getSelection());
        });
        // The input starts as the empty list; setEntries swaps it later.
        viewer.setInput(entries);
    }

    public DraftState getDraftState() {
        return draftState;
    }

    public void setEntries(List<HistoryEntry> entries) {
        // A copy is kept, so later changes to the caller's list don't reach the table.
        this.entries = new ArrayList<>(entries);
        // After disposal the entries are still stored, and isEmpty and searchBookmarks keep using
        // them.
        if (!viewer.getTable().isDisposed()) {
            viewer.setInput(this.entries);
        }
    }

    public void refresh() {
        if (!viewer.getTable().isDisposed()) {
            viewer.refresh();
        }
    }

    /** The selected entries, in table order. */
    public List<Object> getSelection() {
        // This returns a fresh copy, or an immutable empty list once the table is disposed.
        return viewer.getTable().isDisposed() ? List.of() : new ArrayList<>(viewer.getStructuredSelection().toList());
    }

    public boolean isEmpty() {
        // This counts every stored entry, not only the rows the filter leaves visible.
        return entries.isEmpty();
    }

    /** One line of at most 200 characters. */
    public String formatLabel(String text) {
        if (text == null) {
            return "";
        }
        // Each run of whitespace, newlines included, becomes one space before trimming; for
        // example "db.c\n  .find()" becomes "db.c .find()".
        String line = text.replaceAll("\\s+", " ").strip();
        // For example, a 250-character line becomes its first 200 characters followed by "...".
        return line.length() > MAX_LABEL ? line.substring(0, MAX_LABEL) + "..." : line;
    }

    /** A row was selected: the entry is previewed and the toolbar updated. */
    void handleSelection(SelectionEvent event, HistoryEntry previous) {
        List<Object> selection = getSelection();
        // Only the first selected row becomes selectedEntry; the cast assumes the rows are
        // HistoryEntry objects.
        selectedEntry = selection.isEmpty() ? null : (HistoryEntry) selection.get(0);
        // The preview reloads only when the entry differs by identity from the previous one; the
        // toolbar state refreshes on every selection event.
        if (previewHost != null && selectedEntry != previous) {
            previewHost.showPreview(selectedEntry);
        }
        if (previewHost != null) {
            previewHost.refreshState();
        }
    }

    /** A row was double-clicked (or Enter pressed): the sub tab applies it. */
    void applyDefaultSelection() {
        // With no row selected nothing happens, so the sub tab never applies an empty selection.
        if (!getSelection().isEmpty()) {
            subTab.applySelectedEntry();
        }
    }

    // ---------------------------------------------------------------- filtering

    @Override
    public void updateFilterPanel(boolean active, boolean collapseFilter) {
        draftState.setFilterState(active, collapseFilter);
    }

    @Override
    public int searchBookmarks(String terms, boolean matchCase, boolean refresh) {
        // Null terms clear the text filter.
        this.filterText = terms == null ? "" : terms;
        this.matchCase = matchCase;
        if (refresh) {
            refresh();
        }
        // The result counts all stored entries that match, whether or not the table was refreshed;
        // for example, 10 entries of which 3 contain the terms give 3.
        return (int) entries.stream().filter(this::matches).count();
    }

    private boolean matches(HistoryEntry entry) {
        if (filterText.isEmpty()) {
            return true;
        }
        String text = entry.getQueryText();
        // Case-insensitive matching lowercases both sides with Locale.ROOT, so the result doesn't
        // depend on the user's locale; getQueryText must not return null.
        return matchCase ? text.contains(filterText)
                : text.toLowerCase(Locale.ROOT).contains(filterText.toLowerCase(Locale.ROOT));
    }

    @Override
    public void resetFilterIfActive() {
        // Only the text is cleared; matchCase stays set for the next search.
        if (isFilterActive()) {
            filterText = "";
            refresh();
        }
    }

    @Override
    public boolean supportsFilter(int filterType) {
        return true;
    }

    @Override
    public void clearSelection() {
        // The cached entry is cleared together with the widget selection, so the two stay in step.
        viewer.getTable().deselectAll();
        selectedEntry = null;
    }

    @Override
    public boolean hasPendingEdits() {
        return false;
    }

    @Override
    public void onFilterStart() {
    }

    @Override
    public void onFilterEnd() {
        // When filtering ends, TextFilter is applied again with the current filterText.
        refresh();
    }

    @Override
    public boolean isFilterActive() {
        return !filterText.isEmpty();
    }

    @Override
    public String getFilterText() {
        return filterText;
    }

    @Override
    public void onMenuShown(Menu menu) {
    }

    @Override
    public void onFilterUpdate(boolean clear) {
        if (clear) {
            // clear drops only the text; matchCase stays set.
            filterText = "";
        }
        refresh();
    }

    @Override
    public boolean isFilterReady() {
        // The filter is ready while the table widget is alive; isTreeDisposed always returns the
        // opposite.
        return !viewer.getTable().isDisposed();
    }

    @Override
    public boolean isTreeDisposed() {
        return viewer.getTable().isDisposed();
    }

    private final class TextFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Elements that are not entries always pass, so only HistoryEntry rows are filtered.
            return !(element instanceof HistoryEntry entry) || matches(entry);
        }
    }
}
