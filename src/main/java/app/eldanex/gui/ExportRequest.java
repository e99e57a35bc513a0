/*
 * An immutable value holding the starting query and the selection scope of an export tab. Each
 * getter returns its constructor argument unchanged. Nothing is checked, so null or blank strings
 * reach the tab as given.
 */
package app.eldanex.gui;

/**
 * What an export tab opened on a collection starts with: the query whose result is exported (a
 * filter, projection and sort as JSON; blank means all documents) and whether only the selected
 * documents are exported.
 */
public final class ExportRequest {

    private final String filter;
    private final String projection;
    private final String sort;
    private final boolean selectionOnly;

    public ExportRequest(String filter, String projection, String sort, boolean selectionOnly) {
        this.filter = filter;
        this.projection = projection;
        this.sort = sort;
        this.selectionOnly = selectionOnly;
    }

    public String getFilter() {
        return filter;
    }

    public String getProjection() {
        return projection;
    }

    public String getSort() {
        return sort;
    }

    public boolean isSelectionOnly() {
        return selectionOnly;
    }
}
