/*
 * Collects the collection history tabs from the main window's tabs and returns an empty list when
 * no main window exists.
 */
package t3.store.history;

import java.util.List;

import app.eldanex.gui.AppWindow;
import app.history.CollectionHistoryTab;

/**
 * The collection history tabs open in the main window.
 */
public final class HistoryRegistry {

    private HistoryRegistry() {
    }

    public static List<CollectionHistoryTab> getAll() {
        AppWindow window = AppWindow.getInstance();
        if (window == null) {
            return List.of();
        }
        // Tabs of other kinds are skipped; the result is an unmodifiable list built anew on each
        // call.
        return ((java.util.stream.Stream<?>) window.streamTabs())
                .filter(CollectionHistoryTab.class::isInstance)
                .map(CollectionHistoryTab.class::cast)
                .toList();
    }
}
