package schema.explorer.view;

import t3.schema.model.SchemaNode;

/**
 * Told what the user does in a schema explorer panel: nodes picked in the breadcrumb, comments edited, the tab
 * shown (charts, statistics, comments).
 */
public interface SchemaExplorerListener {

    /** A node was picked in the breadcrumb bar. */
    void nodeSelected(SchemaNode node);

    /** The comment of the node was edited. */
    void commentChanged(SchemaNode node);

    /** Another tab of the panel is shown; by default nothing happens. */
    default void tabSelected(String tab) {
    }
}
