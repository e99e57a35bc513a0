package task.model;

/** TODO */
public class BsonFolderImportJob {
}
