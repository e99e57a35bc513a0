/*
 * Lists the bundled tool versions, each holding its version text; V1009 gives "100.9.5", and
 * DEFAULT points at it.
 */
package t3.utils.tools;

/**
 * Versions of the bundled MongoDB database tools (mongodump, mongorestore, mongoexport,
 * mongoimport).
 */
public enum ToolVersions {
    V1009("100.9.5");

    /** The tools version used unless the user configures another. */
    public static final ToolVersions DEFAULT = V1009;

    private final String versionString;

    ToolVersions(String versionString) {
        this.versionString = versionString;
    }

    public String getVersionString() {
        return versionString;
    }
}
