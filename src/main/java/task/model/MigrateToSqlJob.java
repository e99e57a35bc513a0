package task.model;

/** TODO */
public class MigrateToSqlJob {
}
