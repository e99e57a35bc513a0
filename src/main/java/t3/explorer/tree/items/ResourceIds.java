/*
 * Reads ids and shared resources from BookmarkItem tree items.
 */
package t3.explorer.tree.items;

import java.util.UUID;

import app.explorer.tree.BookmarkItem;
import sharing.QueryResource;
import t3.explorer.ResourceId;

/**
 * The ids and resources behind saved-query tree items.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    public static ResourceId toResourceId(BookmarkItem item) {
        QueryResource resource = item.getResource();
        // The item id must be a UUID string, or fromString throws IllegalArgumentException.
        // Without a resource, the object id is null.
        return new ResourceId(UUID.fromString(item.getId()), resource == null ? null : resource.getId());
    }

    public static QueryResource getResource(BookmarkItem item) {
        return item.getResource();
    }
}
