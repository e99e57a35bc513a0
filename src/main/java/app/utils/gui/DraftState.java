/*
 * Drives filtering of a FilterableView from a search field. Each key stroke schedules a delayed
 * applyFilter, Enter applies at once, and Escape, the cancel icon, the menu or the close button
 * clear the filter. applyFilter strips the text, asks the view to search, and keeps appliedText
 * and matches, which isFilterActive, getFilterText and the count label read. setFilterState only
 * records whether the panel is on and collapsed; refreshFilterPanel must be called afterwards to
 * show that state. Before each search the view is asked about pending edits, and it is called back
 * through onFilterStart, onFilterUpdate and onFilterEnd.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

/**
 * The filter panel above a tree or table ({@link FilterableView}): a filter text field, optional
 * "Match case" and "Show all" check boxes, the number of matches and an optional close button.
 * Typing (after a short pause) or Enter filters the view; Escape or the field's cancel icon clears
 * the filter.
 */
public class DraftState extends Composite {

    /** Pause after the last key stroke before the view is filtered (ms). */
    private static final int FILTER_DELAY = 300;

    /**
     * isTreeDisposed is checked on the view before searching and before the end-of-filter
     * notifications, so a disposed view turns those steps into no-ops.
     */
    private final FilterableView view;
    private final Text filterField;
    private final Button matchCaseButton;
    private final Button showAllButton;
    private final Label countLabel;
    private final Button closeButton;
    /**
     * Kept as a field so that each optional widget can widen the row by one column and setMargins
     * can change the layout later.
     */
    private final GridLayout layout;

    /** Whether the panel is shown (the view is filterable now). */
    private boolean filterOn = true;
    /** Whether the options (match case, show all) are hidden. */
    private boolean collapsed;
    private boolean matchCase;
    /** The filter text applied to the view; empty when no filter is active. */
    private String appliedText = "";
    /** Matches of the applied filter; -1 when none is applied. */
    private int matches = -1;
    /**
     * Set when applyFilter found unsaved edits in the view and did not search; while it is set,
     * the count label asks to save or discard the changes.
     */
    private boolean pendingEdits;
    /** Set while the text is changed by code, so that the change does not filter. */
    private boolean settingText;
    /**
     * A single Runnable instance, so each timerExec call with it reschedules the same timer and
     * timerExec(-1, delayedApply) can cancel it.
     */
    private final Runnable delayedApply = this::applyFilter;

    /**
     * @param view           the view the panel filters
     * @param matchCaseOption shows a "Match case" check box
     * @param showAllOption   shows a "Show all" check box (search the whole content, not only the recent part)
     * @param closeOption     shows a button that hides the panel and clears its filter
     * @param showCount       shows the number of matches next to the field
     */
    public DraftState(Composite parent, int style, FilterableView view, boolean matchCaseOption,
            boolean showAllOption, boolean closeOption, boolean showCount) {
        super(parent, style);
        this.view = view;
        layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // SEARCH with ICON_CANCEL gives the field a cancel icon; pressing that icon arrives as
        // DefaultSelection with detail ICON_CANCEL.
        filterField = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
        filterField.setMessage("Filter");
        filterField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Each change restarts the FILTER_DELAY wait, so typing "abc" quickly filters only once,
        // 300 ms after the "c"; changes made through setFilter are skipped.
        filterField.addModifyListener(e -> {
            if (!settingText) {
                getDisplay().timerExec(FILTER_DELAY, delayedApply);
            }
        });
        filterField.addListener(SWT.DefaultSelection, e -> {
            if (e.detail == SWT.ICON_CANCEL) {
                clearFilter();
            } else {
                // The pending delayed apply is cancelled first so that Enter does not filter
                // twice.
                getDisplay().timerExec(-1, delayedApply);
                applyFilter();
            }
        });
        filterField.addListener(SWT.KeyDown, e -> {
            if (e.keyCode == SWT.ESC) {
                clearFilter();
            }
        });
        filterField.setMenu(createFieldMenu());

        // Options exist only when asked for; otherwise the fields stay null, and every use checks
        // for null.
        matchCaseButton = matchCaseOption ? createCheck("Match case", "Filter with the case of the letters") : null;
        if (matchCaseButton != null) {
            matchCaseButton.addListener(SWT.Selection, e -> {
                matchCase = matchCaseButton.getSelection();
                applyFilter();
            });
        }
        showAllButton = showAllOption ? createCheck("Show all", "Search all entries, not only the recent ones") : null;
        if (showAllButton != null) {
            showAllButton.addListener(SWT.Selection, e -> applyFilter());
        }
        if (showCount) {
            countLabel = new Label(this, SWT.NONE);
            countLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
            // Each optional widget adds a column so that all widgets share one row; with every
            // option on, the grid has five columns.
            layout.numColumns++;
        } else {
            countLabel = null;
        }
        if (closeOption) {
            closeButton = new Button(this, SWT.PUSH | SWT.FLAT);
            closeButton.setText("\u2715");
            closeButton.setToolTipText("Close filter");
            closeButton.addListener(SWT.Selection, e -> close());
            layout.numColumns++;
        } else {
            closeButton = null;
        }
        // Cancels any pending delayed apply when the panel is disposed.
        addDisposeListener(e -> getDisplay().timerExec(-1, delayedApply));
    }

    private Button createCheck(String text, String tooltip) {
        Button button = new Button(this, SWT.CHECK);
        button.setText(text);
        button.setToolTipText(tooltip);
        button.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        layout.numColumns++;
        return button;
    }

    /** The field's menu: match case, then what the view adds. */
    private Menu createFieldMenu() {
        Menu menu = new Menu(filterField);
        // The menu is rebuilt on every show; old items are disposed first, otherwise each opening
        // would append another set.
        menu.addListener(SWT.Show, e -> {
            for (MenuItem item : menu.getItems()) {
                item.dispose();
            }
            MenuItem caseItem = new MenuItem(menu, SWT.CHECK);
            caseItem.setText("Match case");
            caseItem.setSelection(matchCase);
            // Keeps the check box in step with the menu item before filtering again.
            caseItem.addListener(SWT.Selection, ev -> {
                matchCase = caseItem.getSelection();
                if (matchCaseButton != null) {
                    matchCaseButton.setSelection(matchCase);
                }
                applyFilter();
            });
            MenuItem clearItem = new MenuItem(menu, SWT.PUSH);
            clearItem.setText("Clear filter");
            // Enabled by the field's text rather than the applied filter, so text still waiting
            // for the delay can also be cleared.
            clearItem.setEnabled(!filterField.getText().isEmpty());
            clearItem.addListener(SWT.Selection, ev -> clearFilter());
            // The view's own items come after the panel's two entries.
            view.onMenuShown(menu);
        });
        return menu;
    }

    /** The margins around the panel's widgets, in pixels. */
    public void setMargins(int left, int top, int right, int bottom) {
        layout.marginLeft = left;
        layout.marginTop = top;
        layout.marginRight = right;
        layout.marginBottom = bottom;
        layout(true);
    }

    /**
     * Shows the panel as on or off (call {@link #refreshFilterPanel()} to show it); turning it off
     * clears the filter. collapseFilter hides the options.
     */
    public void setFilterState(boolean active, boolean collapseFilter) {
        this.collapsed = collapseFilter;
        // filterOn is switched off before clearFilter runs, so the refresh inside clearFilter
        // already hides the panel. A panel that was already off keeps its state, except that
        // collapsed is updated.
        if (this.filterOn && !active) {
            this.filterOn = false;
            clearFilter();
        }
        this.filterOn = active;
    }

    /** Shows the panel's state: visible or not, its options and the number of matches. */
    public void refreshFilterPanel() {
        if (isDisposed()) {
            return;
        }
        setVisible(filterOn);
        // exclude removes the hidden panel from its parent's GridLayout so it leaves no gap; a
        // panel given other layout data is only hidden.
        if (getLayoutData() instanceof GridData data) {
            data.exclude = !filterOn;
        }
        showOption(matchCaseButton);
        showOption(showAllButton);
        if (countLabel != null) {
            countLabel.setText(countText());
        }
        refresh();
    }

    private void showOption(Button button) {
        if (button != null) {
            button.setVisible(!collapsed);
            ((GridData) button.getLayoutData()).exclude = collapsed;
        }
    }

    private String countText() {
        // Pending edits take precedence over the count; a matches value of -1 shows nothing, so
        // the label stays empty until a filter is applied.
        if (pendingEdits) {
            return "Save or discard the changes first";
        }
        if (matches < 0) {
            return "";
        }
        return matches == 1 ? "1 match" : matches + " matches";
    }

    /** Lays the panel and its parent out again. */
    public void refresh() {
        if (isDisposed()) {
            return;
        }
        // The parent is laid out too, because showing, hiding or resizing the panel changes the
        // space around it.
        layout(true, true);
        getParent().layout(true, true);
    }

    /** True while a (non-blank) filter text is applied to the view. */
    public boolean isFilterActive() {
        return !appliedText.isEmpty();
    }

    /** The filter text applied to the view; empty when no filter is active. */
    public String getFilterText() {
        return appliedText;
    }

    /** True when the panel is on and both it and its view can be used. */
    public boolean isFilterReady() {
        return !isDisposed() && filterOn && !view.isTreeDisposed();
    }

    /** True when all entries are to be searched: the "Show all" box is checked or a filter is typed. */
    public boolean isShowAll() {
        // Typed text counts even before the delay has applied it; once the panel is disposed, only
        // an applied filter still counts.
        if (showAllButton != null && !showAllButton.isDisposed() && showAllButton.getSelection()) {
            return true;
        }
        return isFilterActive() || !isDisposed() && !filterField.getText().isBlank();
    }

    /** Puts the text in the filter field without filtering yet (see {@link #applyFilter()}). */
    public void setFilter(String text) {
        if (isDisposed()) {
            return;
        }
        // While settingText is true the modify listener does not schedule anything, so text set
        // from code never starts the delayed filter; finally resets the flag even if setText
        // throws.
        settingText = true;
        try {
            filterField.setText(text == null ? "" : text);
        } finally {
            settingText = false;
        }
    }

    /** Filters the view by the field's text; a blank text ends the filter. */
    public void applyFilter() {
        if (isDisposed() || view.isTreeDisposed()) {
            return;
        }
        // Surrounding blanks are ignored, so "  foo " filters for "foo" and a field holding only
        // spaces ends the filter.
        String text = filterField.getText().strip();
        if (text.isEmpty()) {
            endFilter();
        } else if (view.hasPendingEdits()) {
            pendingEdits = true;
        } else {
            pendingEdits = false;
            // onFilterStart runs only when moving from no filter to a filter, not when an applied
            // text changes, for example from "a" to "ab".
            boolean starting = appliedText.isEmpty();
            appliedText = text;
            if (starting) {
                view.onFilterStart();
            }
            view.clearSelection();
            // The view returns the number of matches, which the count label then shows.
            matches = view.searchBookmarks(text, matchCase, true);
            view.onFilterUpdate(false);
        }
        // Refreshes in every branch, so the panel reflects the new matches, the pending edits or
        // the cleared state.
        refreshFilterPanel();
    }

    /** Empties the field and shows the whole view again. */
    public void clearFilter() {
        if (isDisposed()) {
            return;
        }
        // The delayed apply is cancelled first so that text typed just before clearing cannot
        // filter again afterwards.
        getDisplay().timerExec(-1, delayedApply);
        setFilter("");
        pendingEdits = false;
        endFilter();
        refreshFilterPanel();
    }

    private void endFilter() {
        // matches is reset even when no filter was applied, which empties the count; the view is
        // notified only when a filter was actually in place.
        matches = -1;
        if (appliedText.isEmpty()) {
            return;
        }
        appliedText = "";
        if (!view.isTreeDisposed()) {
            view.onFilterUpdate(true);
            view.onFilterEnd();
        }
    }

    /** The close button: the view hides the panel (its filter is cleared). */
    private void close() {
        clearFilter();
        view.updateFilterPanel(false, collapsed);
        refreshFilterPanel();
    }

    @Override
    public boolean setFocus() {
        // Focus goes straight to the field, so typing starts filtering at once.
        return filterField.setFocus();
    }

    // Names under which viewers (see ViewerPanel) use the same panel.

    /** Same as {@link #setFilterState(boolean, boolean)}. */
    public void configure(boolean active, boolean collapseFilter) {
        setFilterState(active, collapseFilter);
    }

    /** Same as {@link #refreshFilterPanel()}. */
    public void refreshLayout() {
        refreshFilterPanel();
    }

    /** Same as {@link #isFilterActive()}. */
    public boolean isDirty() {
        return isFilterActive();
    }

    /** Same as {@link #clearFilter()}. */
    public void apply() {
        clearFilter();
    }

    /** Same as {@link #isFilterReady()}. */
    public boolean isValid() {
        return isFilterReady();
    }

    /** The view's content changed: the field's filter is applied to it again. */
    public void reset() {
        // A blank field means there is no filter to run again, so nothing happens; otherwise the
        // pending-edits check and the search run again.
        if (!isDisposed() && !filterField.getText().isBlank()) {
            applyFilter();
        }
    }
}
