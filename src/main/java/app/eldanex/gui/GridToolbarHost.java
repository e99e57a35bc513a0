/*
 * Keeps the one Refreshable that a grid toolbar acts on. It is fixed at construction and never
 * replaced.
 */
package app.eldanex.gui;

import t3.eldanex.gui.bookmark.Refreshable;

/**
 * Holds the widget a grid's toolbar works on; the toolbar's refresh button refreshes it (see
 * {@link RefreshSelectionListener}).
 */
class GridToolbarHost {

    final Refreshable widget;

    GridToolbarHost(Refreshable widget) {
        this.widget = widget;
    }
}
