package task.model;

/** TODO */
public class JsonImportJob {
}
