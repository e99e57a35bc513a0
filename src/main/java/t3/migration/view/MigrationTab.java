package t3.migration.view;

/** TODO */
public class MigrationTab {
}
