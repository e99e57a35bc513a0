package t3.utils.docsview;

/**
 * The database and collection an object-id field refers to.
 */
public record ReferenceTarget(String database, String collection) {
}
