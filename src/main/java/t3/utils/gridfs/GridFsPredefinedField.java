/*
 * Maps each built-in GridFS file field to its stored field name, which toString returns, and tests
 * whether a given name is one of these reserved names.
 */
package t3.utils.gridfs;

public enum GridFsPredefinedField {

    ID("_id"),
    NAME("filename"),
    SIZE("length"),
    CHUNK_SIZE("chunkSize"),
    UPLOAD_DATE("uploadDate"),
    ALIASES("aliases"),
    METADATA("metadata");

    private String fieldName;

    GridFsPredefinedField(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override public String toString() {
        return this.fieldName;
    }

    /**
     * Linear, case-sensitive scan over all constants; a null argument returns false because
     * equals(null) is false.
     */
    public static boolean isPredefinedField(String fieldName) {
        for (GridFsPredefinedField predefinedField : GridFsPredefinedField.values()) {
            if (predefinedField.fieldName.equals(fieldName)) {
                return true;
            }
        }
        return false;
    }
}
