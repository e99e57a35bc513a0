/*
 * Declares every call a filter panel makes on the view it filters: notices as filtering starts,
 * updates and ends, queries on the view's state (active, ready, pending edits, disposed), the
 * search itself and a hook for the panel's menu. No method has a default here, so an implementer
 * must answer all of them; ViewerPanel supplies defaults that forward each call to one of its own
 * methods.
 */
package app.utils.gui;

import org.eclipse.swt.widgets.Menu;

/**
 * A view (a tree or table) that a filter panel filters: the panel tells it when filtering starts,
 * changes and ends, and asks it for matches.
 */
public interface FilterableView {

    /** Shows the filter panel as active or not; collapseFilter hides its extra options. */
    void updateFilterPanel(boolean active, boolean collapseFilter);

    /** Searches the view for the terms; returns the number of matches. */
    int searchBookmarks(String terms, boolean matchCase, boolean refresh);

    void resetFilterIfActive();

    /** Whether the view can be filtered by the given kind of filter. */
    boolean supportsFilter(int filterType);

    void clearSelection();

    /** Whether the view holds changes that filtering would lose. */
    boolean hasPendingEdits();

    void onFilterStart();

    void onFilterEnd();

    boolean isFilterActive();

    /** The text the view itself is filtered by ("" when the filter panel holds it). */
    String getFilterText();

    /** Called when the filter panel's menu opens, to add the view's entries. */
    void onMenuShown(Menu menu);

    /** The filter changed (or was cleared). */
    void onFilterUpdate(boolean clear);

    boolean isFilterReady();

    boolean isTreeDisposed();
}
