/*
 * An immutable pair of executable paths, compared by value. Null paths are stored as "", so
 * equals, hashCode and the getters never see null.
 */
package t3.utils.tools;

import com.google.common.base.Strings;

/**
 * The custom executables of the MongoDB command line tools (used when a tool's option is
 * {@link ToolsOption#CUSTOM}).
 */
public class ToolsSettings {

    private final String mongodumpPath;
    private final String mongorestorePath;

    public ToolsSettings() {
        this("", "");
    }

    public ToolsSettings(String mongodumpPath, String mongorestorePath) {
        // Strings.nullToEmpty makes new ToolsSettings(null, null) equal to new ToolsSettings(),
        // since both hold two empty paths.
        this.mongodumpPath = Strings.nullToEmpty(mongodumpPath);
        this.mongorestorePath = Strings.nullToEmpty(mongorestorePath);
    }

    public String getMongodumpPath() {
        return mongodumpPath;
    }

    public String getMongorestorePath() {
        return mongorestorePath;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ToolsSettings other && mongodumpPath.equals(other.mongodumpPath)
                && mongorestorePath.equals(other.mongorestorePath);
    }

    @Override
    public int hashCode() {
        // Combines the two hashes as 31 times the first plus the second, in step with equals,
        // which compares both paths.
        return mongodumpPath.hashCode() * 31 + mongorestorePath.hashCode();
    }

    @Override
    public String toString() {
        return "ToolsSettings[mongodump=" + mongodumpPath + ", mongorestore=" + mongorestorePath + "]";
    }
}
