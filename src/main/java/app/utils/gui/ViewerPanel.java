/*
 * Adapts FilterableView to a second set of names. Each FilterableView method has a default here
 * that calls one abstract ViewerPanel method with the same arguments and returns its result
 * unchanged, so implementers write only the ViewerPanel methods. The pairings are: clearSelection
 * calls onActivate, onFilterStart calls onDeactivate, onFilterEnd calls onReset,
 * resetFilterIfActive calls commit, isFilterActive returns isDirty, getFilterText returns getTitle
 * and isTreeDisposed returns isDisposedPanel.
 */
package app.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A list view that a filter panel ({@link DraftState}) works on, in the terms of the view: the panel
 * shows its state through {@link #configure}, filters through {@link #filter}, and so on. It is a
 * {@link FilterableView}; each of that interface's calls is passed to the matching method here.
 */
public interface ViewerPanel extends FilterableView {

    /** Shows the filter panel as active or not; tooltips hides its extra options. */
    void configure(boolean active, boolean tooltips);

    /** Shows only the entries matching the filter; returns how many are shown. */
    int filter(String filter, boolean caseSensitive, boolean regEx);

    /** Applies the filter panel's pending state. */
    void commit();

    boolean supports(int capability);

    void onActivate();

    boolean hasPendingWork();

    void onDeactivate();

    void onReset();

    boolean isDirty();

    String getTitle();

    void contributeMenu(Menu menu);

    void onFilterChanged(boolean filtering);

    boolean isValid();

    boolean isDisposedPanel();

    @Override
    default void updateFilterPanel(boolean active, boolean collapseFilter) {
        // collapseFilter arrives as the tooltips argument.
        configure(active, collapseFilter);
    }

    @Override
    default int searchBookmarks(String terms, boolean matchCase, boolean refresh) {
        // The refresh flag is passed on as regEx, and the count from filter is returned unchanged.
        return filter(terms, matchCase, refresh);
    }

    @Override
    default void resetFilterIfActive() {
        commit();
    }

    @Override
    default boolean supportsFilter(int filterType) {
        return supports(filterType);
    }

    @Override
    default void clearSelection() {
        onActivate();
    }

    @Override
    default boolean hasPendingEdits() {
        return hasPendingWork();
    }

    @Override
    default void onFilterStart() {
        onDeactivate();
    }

    @Override
    default void onFilterEnd() {
        onReset();
    }

    @Override
    default boolean isFilterActive() {
        return isDirty();
    }

    @Override
    default String getFilterText() {
        // Callers of FilterableView read this title as the filter text.
        return getTitle();
    }

    @Override
    default void onMenuShown(Menu menu) {
        contributeMenu(menu);
    }

    @Override
    default void onFilterUpdate(boolean clear) {
        onFilterChanged(clear);
    }

    @Override
    default boolean isFilterReady() {
        return isValid();
    }

    @Override
    default boolean isTreeDisposed() {
        return isDisposedPanel();
    }
}
