package t3.utils.keybinding;

import java.util.ArrayList;
import java.util.List;

/**
 * A category for grouping {@link ShortcutAction}s.
 */
public enum ActionCategory {
    /**
     * Constants with a parent form a tree. A parent must be declared above its children, because
     * an enum constant can only refer to constants declared before it.
     */
    MAIN_MENU("Main menu"),
    MAIN_MENU_FILE(MAIN_MENU, "File"),
    MAIN_MENU_FILE_LOAD(MAIN_MENU_FILE, "Load"),
    MAIN_MENU_FILE_SAVE(MAIN_MENU_FILE, "Save"),
    MAIN_MENU_TASK(MAIN_MENU, "Task"),
    MAIN_MENU_EDIT(MAIN_MENU, "Edit"),
    MAIN_MENU_DATABASE(MAIN_MENU, "Database"),
    MAIN_MENU_COLLECTION(MAIN_MENU, "Collection"),
    MAIN_MENU_INDEX(MAIN_MENU, "Index"),
    MAIN_MENU_DOCUMENT(MAIN_MENU, "Document"),
    MAIN_MENU_GRIDFS(MAIN_MENU, "GridFS"),
    MAIN_MENU_VIEW(MAIN_MENU, "View"),

    GENERAL("General actions"),
    QUICK_CONNECT("Quick connect"),
    CONNECTION_TREE("Connection tree"),
    CODE_EDITORS("Code editors"),
    RESULT_VIEWS("Result views"),
    FIND_REPLACE("Find & replace"),
    HISTORY_BOOKMARK_MANAGER("History & bookmark manager"),
    INTELLISHELL("IntelliShell"),
    SQL("SQL tab"),
    AGGREGATION("Aggregation editor"),
    COMPARE_AND_SYNC("Compare & sync"),
    TASKS("Tasks"),
    EXPORT("Export"),
    DATA_MASKING("Data masking"),
    MIGRATION_TO_SQL("MongoDB \u2192 SQL Migration"),
    STORED_FUNCTIONS("Stored functions tab"),
    SESSION_RESTORE("Session restore"),

    COLLECTION("Collection tab"),
    GLOBAL_QUERY_MANAGER("Query manager tab"),
    INDEX_MANAGER("Index manager tab");



    private final ActionCategory parent;
    private final String displayString;

    ActionCategory(String displayString) {
        this.parent = null;
        this.displayString = displayString;
    }

    ActionCategory(ActionCategory parent, String displayString) {
        this.parent = parent;
        this.displayString = displayString;
    }

    public ActionCategory getParent() {
        return parent;
    }

    public String getDisplayString() {
        return displayString;
    }

    /**
     * Checks whether this instance is the same or is a direct/indirect child of the provided parent.
     *
     * @param parent
     *         the parent to compare against
     * @return true if same or child, false if different.
     */
    public boolean equalsOrIsChildOf(ActionCategory parent) {
        // Enum constants are singletons, so an identity comparison is enough.
        if (parent == this) {
            return true;
        }
        if (this.parent == null) {
            return false;
        }
        // Walks up one level per call. It ends at a root because parents always come from earlier
        // constants, so no cycle can form. For example,
        // MAIN_MENU_FILE_LOAD.equalsOrIsChildOf(MAIN_MENU) is true after two steps, while
        // MAIN_MENU.equalsOrIsChildOf(MAIN_MENU_FILE) is false.
        return this.parent.equalsOrIsChildOf(parent);
    }

    /**
     * Returns the category and all its parent categories as a list, with the topmost parent first.
     *
     * @return the ordered categories
     */
    public List<ActionCategory> getPath() {
        List<ActionCategory> result;
        // The root starts a fresh list and each level appends itself after its parent's path. For
        // example, MAIN_MENU_FILE_SAVE gives [MAIN_MENU, MAIN_MENU_FILE, MAIN_MENU_FILE_SAVE].
        if (parent == null) {
            result = new ArrayList<>();
        } else {
            result = parent.getPath();
        }
        result.add(this);
        return result;
    }
}
