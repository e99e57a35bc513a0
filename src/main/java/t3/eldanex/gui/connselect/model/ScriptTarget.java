/*
 * Holds whether a script target is active and an optional file path. getFilePath returns an empty
 * string when no path is set, and setFilePath(null) clears the path.
 */
package t3.eldanex.gui.connselect.model;

import java.util.Optional;

public class ScriptTarget {
    // field names are looked up by name in ScriptJob.registerConverters
    public Optional anV;

    private volatile boolean anW;

    public static ScriptTarget createDefault() {
        return new ScriptTarget(true, Optional.empty());
    }

    /**
     * active is unboxed, so passing null throws NullPointerException.
     */
    public ScriptTarget(Boolean active, Optional filePath) {
        this.anW = active;
        this.anV = filePath;
    }

    public boolean isActive() {
        return anW;
    }

    public void setActive(Boolean active) {
        this.anW = active;
    }

    public void setFilePath(String filePath) {
        this.anV = Optional.ofNullable(filePath);
    }

    public String getFilePath() {
        return (String) this.anV.orElse("");
    }

}
