package task.model;

/** TODO */
public class SqlImportJob {
}
