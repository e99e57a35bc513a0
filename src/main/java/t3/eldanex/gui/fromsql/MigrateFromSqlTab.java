package t3.eldanex.gui.fromsql;

/** TODO */
public class MigrateFromSqlTab {
}
