package task.model;

/** TODO */
public class CollectionImportJob {
}
