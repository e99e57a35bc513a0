/*
 * Loads a saved query into a bookmark panel when its widget is selected, then logs the bookmark
 * use for telemetry.
 */
package t3.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.eldanex.gui.queries.SavedQuery;
import sharing.QueryResource;
import t3.n.cache.ResourceCache;
import t3.utils.telemetry.Telemetry;
import t3.utils.bookmarks.QueryOpenSource;
import t3.utils.bookmarks.QueryTabType;

class LoadQueryListener extends SelectionAdapter {
    final BookmarkPanel panel;
    final QueryResource resource;

    LoadQueryListener(BookmarkPanel panel, QueryResource resource) {
        this.panel = panel;
        this.resource = resource;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // While the panel is disabled, clicks neither load nor log anything.
        if(!panel.state.enabled) {
            return;
        }

        // Ensures the resource content is cached before it is cast to SavedQuery and passed to the
        // panel's load handler.
        QueryResource cached = ResourceCache.INSTANCE.ensureResourceContentIsCached(resource);
        panel.state.loadHandler.accept((SavedQuery) cached.getContent());
        Telemetry.INSTANCE.logBookmarkApplied(QueryTabType.SQL_TAB, QueryOpenSource.LOAD_QUERY_BUTTON);
    }
}
