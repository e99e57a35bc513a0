package task.model;

/** TODO */
public class MigrateFromSqlJob {
}
