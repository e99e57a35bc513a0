package t3.migration.view;

/**
 * Implemented by the SQL migration tabs (MongoDB to SQL and SQL to MongoDB); the main window sets
 * up its menus for them.
 */
public interface MigrationTab {
}
