package task.model;

/** TODO */
public class BsonArchiveImportJob {
}
