package t3.eldanex.gui.query;

/**
 * Implemented by the tabs that run queries on a collection or database (aggregation, query
 * editors). The main window recognises them by this type to set up its menus, and the Database menu
 * looks for them to enable Current Operations.
 */
public interface QueryTab {
}
