package task.model;

/** TODO */
public class CsvImportJob {
}
