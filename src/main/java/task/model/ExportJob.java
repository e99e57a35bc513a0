package task.model;

/** TODO */
public class ExportJob {
}
