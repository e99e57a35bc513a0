/*
 * QueryNode subtype for saved IntelliShell scripts, always created with SourceKind.SCRIPT, with a
 * fixed type identifier and the singular and plural words used in labels.
 */
package t3.eldanex.gui.intellishell;

import java.time.Instant;

import app.utils.QueryTypeLabels;
import t3.eldanex.gui.bookmark.SourceKind;
import t3.eldanex.gui.queries.QueryNode;

/**
 * A saved IntelliShell script.
 */
public class ScriptType extends QueryNode {

    private static final String TYPE_ID = "script";

    public ScriptType(String text, Instant created) {
        super(text, SourceKind.SCRIPT, created);
    }

    public static String typeId() {
        return TYPE_ID;
    }

    /** The words for scripts in labels ("script", "scripts"). */
    public static QueryTypeLabels displayName() {
        // A new QueryTypeLabels is built on every call; no instance is shared.
        return new QueryTypeLabels("script", "scripts");
    }
}
