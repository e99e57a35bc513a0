package t3.eldanex.gui.tosql;

/** TODO */
public class MigrateToSqlTab {
}
