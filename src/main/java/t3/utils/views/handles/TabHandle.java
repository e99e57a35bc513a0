/*
 * An immutable pair passed to whatever opens a collection tab: the location to open, and a source
 * string naming where the request came from. Both are stored as given, nulls included.
 */
package t3.utils.views.handles;

import t3.utils.nodes.DocumentLocation;

/**
 * What a collection tab is opened on: the location (connection, database, collection, and a
 * document when one is to be shown) and where the request came from (for usage statistics).
 */
public class TabHandle {

    private final DocumentLocation location;
    private final String source;

    public TabHandle(DocumentLocation location, String source) {
        this.location = location;
        this.source = source;
    }

    public DocumentLocation getLocation() {
        return location;
    }

    public String getSource() {
        return source;
    }
}
