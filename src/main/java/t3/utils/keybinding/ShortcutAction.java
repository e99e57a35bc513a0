/*
 * Enumerates every keyboard-bindable action in the application and gives each one a category, a
 * display description and a hidden flag. No key combinations are stored here. Each lookup method
 * asks the key bindings held by the AppSettings singleton about this constant, so its result
 * reflects whatever bindings are configured at the moment of the call. actionsInCategory gathers
 * the constants that belong to a category or to a category below it. The format methods turn the
 * returned Accelerator objects into display text.
 */
package t3.utils.keybinding;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.utils.Platform;
import t3.utils.settings.AppSettings;

/**
 * Constant declaration order matters, because actionsInCategory streams values() and keeps that
 * order in its result. Moving a constant changes where it appears in any list built from that
 * method.
 */
public enum ShortcutAction {
    /**
     * Constants built with the two-argument constructor are never hidden. Only the constants that
     * pass a third argument can be hidden.
     */
    MAIN_MENU_FILE_CONNECT(ActionCategory.MAIN_MENU_FILE, "Connect"),
    MAIN_MENU_FILE_OPEN_INTELLISHELL(ActionCategory.MAIN_MENU_FILE, "Open IntelliShell"),
    MAIN_MENU_FILE_OPEN_SQL(ActionCategory.MAIN_MENU_FILE, "Open SQL"),
    MAIN_MENU_FILE_OPEN_TASKS(ActionCategory.MAIN_MENU_FILE, "Open tasks"),

    /**
     * The category comes from the constructor argument, not from the constant's name prefix. For
     * example, MAIN_MENU_QUERY_LOAD_QUERY belongs to MAIN_MENU_FILE_LOAD, not to a query category.
     */
    MAIN_MENU_QUERY_LOAD_QUERY(ActionCategory.MAIN_MENU_FILE_LOAD, "Load query/script"),
    MAIN_MENU_FILE_OPEN_FILE(ActionCategory.MAIN_MENU_FILE_LOAD, "Load file"),
    MAIN_MENU_TASK_LOAD_TASK(ActionCategory.MAIN_MENU_FILE_LOAD, "Load task"),

    MAIN_MENU_QUERY_SAVE_QUERY(ActionCategory.MAIN_MENU_FILE_SAVE, "Save query/script"),
    MAIN_MENU_QUERY_SAVE_QUERY_AS(ActionCategory.MAIN_MENU_FILE_SAVE, "Save query/script as"),
    MAIN_MENU_FILE_SAVE_FILE(ActionCategory.MAIN_MENU_FILE_SAVE, "Save file"),
    MAIN_MENU_FILE_SAVE_FILE_AS(ActionCategory.MAIN_MENU_FILE_SAVE, "Save file as"),
    MAIN_MENU_TASK_SAVE_TASK(ActionCategory.MAIN_MENU_FILE_SAVE, "Save task"),
    MAIN_MENU_TASK_SAVE_TASK_AS(ActionCategory.MAIN_MENU_FILE_SAVE, "Save task as"),

    /**
     * Platform.isMac() runs once, when the enum class is initialised. The hidden value for Exit is
     * therefore fixed for the whole JVM run: true on macOS and false elsewhere.
     */
    MAIN_MENU_FILE_EXIT(ActionCategory.MAIN_MENU_FILE, "Exit", Platform.isMac()),

    /**
     * One constant covers three copy behaviours, as its description shows. Any binding for it
     * therefore applies to all three.
     */
    MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT(ActionCategory.MAIN_MENU_EDIT, "Copy/Copy value as text/Copy selected items"),
    MAIN_MENU_EDIT_COPY_VALUE(ActionCategory.MAIN_MENU_EDIT, "Copy value"),
    MAIN_MENU_EDIT_COPY_FIELD(ActionCategory.MAIN_MENU_EDIT, "Copy field"),
    MAIN_MENU_EDIT_COPY_PATH(ActionCategory.MAIN_MENU_EDIT, "Copy path"),
    MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE(ActionCategory.MAIN_MENU_EDIT, "Copy ObjectId Date"),
    MAIN_MENU_EDIT_COPY_DOCUMENT(ActionCategory.MAIN_MENU_EDIT, "Copy document"),
    MAIN_MENU_EDIT_PASTE_DOCUMENTS(ActionCategory.MAIN_MENU_EDIT, "Paste document(s)"),
    /**
     * Preferences follows the same rule as Exit: it is hidden only when Platform.isMac() returned
     * true at class initialisation.
     */
    MAIN_MENU_EDIT_PREFERENCES(ActionCategory.MAIN_MENU_EDIT, "Preferences", Platform.isMac()),

    MAIN_MENU_DATABASE_COPY_DATABASES(ActionCategory.MAIN_MENU_DATABASE, "Copy Database(s)"),
    MAIN_MENU_DATABASE_PASTE_DATABASES(ActionCategory.MAIN_MENU_DATABASE, "Paste Database(s)"),
    MAIN_MENU_DATABASE_PASTE_COLLECTIONS(ActionCategory.MAIN_MENU_DATABASE, "Paste collections/views/buckets/indices"),
    MAIN_MENU_DATABASE_DROP(ActionCategory.MAIN_MENU_DATABASE, "Drop database(s)"),

    MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB(ActionCategory.MAIN_MENU_COLLECTION, "Open Collection/View tab"),
    MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR(ActionCategory.MAIN_MENU_COLLECTION, "Open Aggregation editor"),
    MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE(ActionCategory.MAIN_MENU_COLLECTION, "Open Map-Reduce"),
    /**
     * Despite its MAIN_MENU_FILE prefix, this constant belongs to the MAIN_MENU_COLLECTION
     * category. It is listed with the collection actions, not the file actions.
     */
    MAIN_MENU_FILE_OPEN_VALUESEARCH(ActionCategory.MAIN_MENU_COLLECTION, "Open Search in..."),
    MAIN_MENU_COLLECTION_INSERT_DOCUMENT(ActionCategory.MAIN_MENU_COLLECTION, "Insert document"),
    MAIN_MENU_COLLECTION_UPDATE_DIALOG(ActionCategory.MAIN_MENU_COLLECTION, "Update dialog"),
    MAIN_MENU_COLLECTION_REMOVE_DIALOG(ActionCategory.MAIN_MENU_COLLECTION, "Delete dialog"),
    MAIN_MENU_COLLECTION_TOGGLE_VQB(ActionCategory.MAIN_MENU_COLLECTION, "Show/hide Visual Query Builder"),
    MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER(ActionCategory.MAIN_MENU_COLLECTION, "Show/hide AI Helper"),
    MAIN_MENU_COLLECTION_COPY(ActionCategory.MAIN_MENU_COLLECTION, "Copy collection(s)/view(s)"),
    MAIN_MENU_COLLECTION_CLEAR(ActionCategory.MAIN_MENU_COLLECTION, "Clear collection(s)"),
    MAIN_MENU_COLLECTION_DROP(ActionCategory.MAIN_MENU_COLLECTION, "Drop collection(s)/view(s)"),

    /**
     * The main-menu index actions are separate constants from the INDEX_MANAGER ones further down.
     * A binding on one does not carry over to the other.
     */
    MAIN_MENU_INDEX_COPY(ActionCategory.MAIN_MENU_INDEX, "Copy index/indices"),
    MAIN_MENU_INDEX_DROP(ActionCategory.MAIN_MENU_INDEX, "Drop index/indices"),
    MAIN_MENU_INDEX_EDIT(ActionCategory.MAIN_MENU_INDEX, "Edit index"),

    MAIN_MENU_DOCUMENT_EDIT_VALUE(ActionCategory.MAIN_MENU_DOCUMENT, "Edit value/type"),
    MAIN_MENU_DOCUMENT_REMOVE_FIELD(ActionCategory.MAIN_MENU_DOCUMENT, "Remove field/element"),
    MAIN_MENU_DOCUMENT_RENAME_FIELD(ActionCategory.MAIN_MENU_DOCUMENT, "Rename field"),
    MAIN_MENU_DOCUMENT_ADD_FIELD(ActionCategory.MAIN_MENU_DOCUMENT, "Add field/element"),
    MAIN_MENU_DOCUMENT_VIEW_DOCUMENT(ActionCategory.MAIN_MENU_DOCUMENT, "View document (JSON)"),
    MAIN_MENU_DOCUMENT_EDIT_DOCUMENT(ActionCategory.MAIN_MENU_DOCUMENT, "Edit document (JSON)"),
    MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT(ActionCategory.MAIN_MENU_DOCUMENT, "Delete document"),
    MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS(ActionCategory.MAIN_MENU_DOCUMENT, "Remove multiple documents"),

    MAIN_MENU_GRIDFS_VIEW_FILE(ActionCategory.MAIN_MENU_GRIDFS, "View file"),
    MAIN_MENU_GRIDFS_RENAME_FILE(ActionCategory.MAIN_MENU_GRIDFS, "Rename file"),
    MAIN_MENU_GRIDFS_EDIT_META_DATA(ActionCategory.MAIN_MENU_GRIDFS, "Edit metadata"),
    MAIN_MENU_GRIDFS_SAVE_FILE(ActionCategory.MAIN_MENU_GRIDFS, "Save to disk"),
    MAIN_MENU_GRIDFS_REMOVE_FILE(ActionCategory.MAIN_MENU_GRIDFS, "Remove file(s)"),
    MAIN_MENU_GRIDFS_ADD_FILE(ActionCategory.MAIN_MENU_GRIDFS, "Add file(s)"),
    MAIN_MENU_GRIDFS_COPY(ActionCategory.MAIN_MENU_GRIDFS, "Copy bucket(s)"),
    MAIN_MENU_GRIDFS_DROP(ActionCategory.MAIN_MENU_GRIDFS, "Drop bucket(s)"),

    MAIN_MENU_VIEW_REFRESH_VIEW(ActionCategory.MAIN_MENU_VIEW, "Refresh view"),
    MAIN_MENU_VIEW_REFRESH_DOCUMENT(ActionCategory.MAIN_MENU_VIEW, "Refresh document"),
    MAIN_MENU_VIEW_STEP_INTO_COLUMN(ActionCategory.MAIN_MENU_VIEW, "Step into column"),
    MAIN_MENU_VIEW_STEP_INTO_CELL(ActionCategory.MAIN_MENU_VIEW, "Step into cell"),
    MAIN_MENU_VIEW_STEP_OUT(ActionCategory.MAIN_MENU_VIEW, "Step out"),
    MAIN_MENU_VIEW_ENABLE_TREE_VIEW(ActionCategory.MAIN_MENU_VIEW, "Enable tree view"),
    MAIN_MENU_VIEW_ENABLE_TABLE_VIEW(ActionCategory.MAIN_MENU_VIEW, "Enable table view"),
    MAIN_MENU_VIEW_ENABLE_JSON_VIEW(ActionCategory.MAIN_MENU_VIEW, "Enable JSON view"),
    MAIN_MENU_VIEW_NEXT_TAB(ActionCategory.MAIN_MENU_VIEW, "Next tab"),
    MAIN_MENU_VIEW_PREVIOUS_TAB(ActionCategory.MAIN_MENU_VIEW, "Previous tab"),
    MAIN_MENU_VIEW_CLOSE_TAB(ActionCategory.MAIN_MENU_VIEW, "Close tab"),
    MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT(ActionCategory.MAIN_MENU_VIEW, "Close tab (no prompt)"),
    MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR(ActionCategory.MAIN_MENU_VIEW, "Show/hide global toolbar"),

    /**
     * The GENERAL actions form their own category. Only the shown code decides which categories a
     * request matches, through equalsOrIsChildOf.
     */
    GENERAL_SELECT_ALL(ActionCategory.GENERAL, "Select all"),
    GENERAL_REMOVE_ITEM(ActionCategory.GENERAL, "Remove/delete item"),
    GENERAL_EDIT_ITEM(ActionCategory.GENERAL, "Edit item"),
    GENERAL_UNDO(ActionCategory.GENERAL, "Undo"),
    GENERAL_REDO(ActionCategory.GENERAL, "Redo"),
    GENERAL_EXPAND(ActionCategory.GENERAL, "Expand tree item(s)"),
    GENERAL_EXPAND_RECURSIVELY(ActionCategory.GENERAL, "Expand tree item(s) recursively"),
    GENERAL_EXPAND_ALL(ActionCategory.GENERAL, "Expand all tree items"),
    GENERAL_COLLAPSE(ActionCategory.GENERAL, "Collapse tree item(s)"),
    GENERAL_COLLAPSE_RECURSIVELY(ActionCategory.GENERAL, "Collapse tree item(s) recursively"),
    GENERAL_COLLAPSE_ALL(ActionCategory.GENERAL, "Collapse all tree items"),

    /**
     * All nine quick-connect constants pass true and are hidden on every platform. Their
     * descriptions differ only by the digit 1 to 9.
     */
    QUICK_CONNECT_1(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 1", true),
    QUICK_CONNECT_2(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 2", true),
    QUICK_CONNECT_3(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 3", true),
    QUICK_CONNECT_4(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 4", true),
    QUICK_CONNECT_5(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 5", true),
    QUICK_CONNECT_6(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 6", true),
    QUICK_CONNECT_7(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 7", true),
    QUICK_CONNECT_8(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 8", true),
    QUICK_CONNECT_9(ActionCategory.QUICK_CONNECT, "Quick connect shortcut 9", true),

    CONNECTION_TREE_REFRESH_SELECTED_ITEM(ActionCategory.CONNECTION_TREE, "Refresh selected item"),
    CONNECTION_TREE_REFRESH_ALL(ActionCategory.CONNECTION_TREE, "Refresh all"),
    CONNECTION_TREE_COPY_NAME(ActionCategory.CONNECTION_TREE, "Copy name(s)"),
    CONNECTION_TREE_DISCONNECT(ActionCategory.CONNECTION_TREE, "Disconnect selected connection(s)"),

    CODE_EDITORS_OPEN_AUTO_COMPLETION(ActionCategory.CODE_EDITORS, "Open auto-completion"),
    CODE_EDITORS_SHOW_HELP(ActionCategory.CODE_EDITORS, "Show help for selected auto-completion entry"),
    CODE_EDITORS_CUT(ActionCategory.CODE_EDITORS, "Cut"),
    CODE_EDITORS_COPY(ActionCategory.CODE_EDITORS, "Copy"),
    CODE_EDITORS_PASTE(ActionCategory.CODE_EDITORS, "Paste"),
    CODE_EDITORS_DUPLICATE_LINE(ActionCategory.CODE_EDITORS, "Duplicate line"),
    CODE_EDITORS_DELETE_LINE(ActionCategory.CODE_EDITORS, "Delete line"),
    CODE_EDITORS_FORMAT_SCRIPT(ActionCategory.CODE_EDITORS, "Format code"),
    CODE_EDITORS_INDENT_CODE(ActionCategory.CODE_EDITORS, "Indent code"),
    CODE_EDITORS_DEDENT_CODE(ActionCategory.CODE_EDITORS, "Dedent code"),
    CODE_EDITORS_COMMENT_CODE(ActionCategory.CODE_EDITORS, "Comment code"),
    CODE_EDITORS_COLLAPSE_ALL(ActionCategory.CODE_EDITORS, "Collapse all sections"),
    CODE_EDITORS_EXPAND_ALL(ActionCategory.CODE_EDITORS, "Expand all sections"),

    RESULT_VIEWS_TOGGLE_COLUMN(ActionCategory.RESULT_VIEWS, "Show/hide column"),
    RESULT_VIEWS_FOLLOW_REFERENCE(ActionCategory.RESULT_VIEWS, "Follow reference"),
    RESULT_VIEWS_TOGGLE_EMBEDDED_FIELDS(ActionCategory.RESULT_VIEWS, "Show/hide embedded fields"),
    RESULT_VIEWS_NAVIGATE_TO_FIRST_ROW(ActionCategory.RESULT_VIEWS, "Navigate to first row/item"),
    RESULT_VIEWS_NAVIGATE_TO_LAST_ROW(ActionCategory.RESULT_VIEWS, "Navigate to last row/item"),
    RESULT_VIEWS_NAVIGATE_TO_FIRST_COLUMN(ActionCategory.RESULT_VIEWS, "Navigate to first column"),
    RESULT_VIEWS_NAVIGATE_TO_LAST_COLUMN(ActionCategory.RESULT_VIEWS, "Navigate to last column"),

    FIND_REPLACE_OPEN_FIND(ActionCategory.FIND_REPLACE, "Open/focus find bar"),
    FIND_REPLACE_OPEN_REPLACE(ActionCategory.FIND_REPLACE, "Open replace bar"),
    FIND_REPLACE_FIND_NEXT(ActionCategory.FIND_REPLACE, "Find next"),
    FIND_REPLACE_FIND_PREVIOUS(ActionCategory.FIND_REPLACE, "Find previous"),

    /**
     * Descriptions are not unique across categories. "Edit selected query" appears here and under
     * GLOBAL_QUERY_MANAGER, and "Move up" and "Create new folder" each appear more than once.
     * Identify an action by the constant, never by its description.
     */
    HISTORY_BOOKMARK_MANAGER_EDIT_BOOKMARK(ActionCategory.HISTORY_BOOKMARK_MANAGER, "Edit selected query"),
    HISTORY_BOOKMARK_MANAGER_CLEAR_ALL_ENTRIES(ActionCategory.HISTORY_BOOKMARK_MANAGER, "Clear all entries"),

    INTELLISHELL_TOGGLE_QUERY_ASSIST(ActionCategory.INTELLISHELL, "Toggle Query Assist"),
    INTELLISHELL_NEW_SCRIPT(ActionCategory.INTELLISHELL, "New script"),
    /**
     * Close script and the terminal/script switch below are the only INTELLISHELL actions hidden
     * unconditionally.
     */
    INTELLISHELL_CLOSE_SCRIPT(ActionCategory.INTELLISHELL, "Close script", true),
    INTELLISHELL_CLEAR_RESULT_VIEW(ActionCategory.INTELLISHELL, "Clear raw shell output"),
    INTELLISHELL_SWITCH_TERMINAL_SCRIPT(ActionCategory.INTELLISHELL, "Switch between terminal and most recent script tab", true),
    INTELLISHELL_SHOW_SHELL_OUTPUT_TAB(ActionCategory.INTELLISHELL, "Show raw shell output tab"),
    INTELLISHELL_RUN_SCRIPT(ActionCategory.INTELLISHELL, "Run entire script"),
    INTELLISHELL_RUN_STATEMENT_AT_CURSOR(ActionCategory.INTELLISHELL, "Run statement at cursor"),
    INTELLISHELL_RUN_SELECTION(ActionCategory.INTELLISHELL, "Run selection"),
    INTELLISHELL_RUN_SELECTION_OR_STATEMENT_AT_CURSOR(ActionCategory.INTELLISHELL, "Run selection or statement at cursor (if nothing is selected)"),
    INTELLISHELL_RUN_SELECTION_OR_SCRIPT(ActionCategory.INTELLISHELL, "Run selection or entire script (if selection is empty)"),

    /**
     * The SQL constants use the prefix SQL_ and the category SQL. Their descriptions spell out the
     * fallback to the statement at the cursor when the selection is empty.
     */
    SQL_RUN_SELECTED_OR_STATEMENT_AT_CURSOR(ActionCategory.SQL, "Run selected statement or statement at cursor (if selection is empty)"),
    SQL_EXPLAIN_SELECTED_OR_STATEMENT_AT_CURSOR(ActionCategory.SQL, "Explain selected statement or statement at cursor (if selection is empty)"),
    SQL_NEW_SCRIPT(ActionCategory.SQL, "Create new script"),

    AGGREGATION_RUN_PIPELINE(ActionCategory.AGGREGATION, "Run entire pipeline"),
    AGGREGATION_SHOW_INPUT_TO_STAGE(ActionCategory.AGGREGATION, "Show input to stage"),
    AGGREGATION_SHOW_INPUT_TO_STAGE_IN_EDITOR(ActionCategory.AGGREGATION, "Show input to stage (while in editor)"),
    AGGREGATION_SHOW_OUTPUT_FROM_STAGE(ActionCategory.AGGREGATION, "Show output from stage"),
    AGGREGATION_SHOW_OUTPUT_FROM_STAGE_IN_EDITOR(ActionCategory.AGGREGATION, "Show output from stage (while in editor)"),
    AGGREGATION_ADD_NEW_STAGE(ActionCategory.AGGREGATION, "Add new stage"),
    AGGREGATION_MOVE_STAGE_UP(ActionCategory.AGGREGATION, "Move stage up"),
    AGGREGATION_MOVE_STAGE_DOWN(ActionCategory.AGGREGATION, "Move stage down"),

    /**
     * The two compare-and-sync constants mirror each other. Only the direction in the description
     * tells them apart.
     */
    COMPARE_AND_SYNC_COPY_TO_TARGET(ActionCategory.COMPARE_AND_SYNC, "Copy element from source/to target"),
    COMPARE_AND_SYNC_COPY_TO_SOURCE(ActionCategory.COMPARE_AND_SYNC, "Copy element from target/to source"),

    TASKS_RUN_TASK(ActionCategory.TASKS, "Run selected task(s)"),
    TASKS_CREATE_TASK(ActionCategory.TASKS, "Create new task"),
    TASKS_CREATE_FOLDER(ActionCategory.TASKS, "Create new folder"),
    TASKS_EDIT_TASK(ActionCategory.TASKS, "Edit selected task(s)"),
    TASKS_RENAME_TASK(ActionCategory.TASKS, "Rename selected task"),
    TASKS_CLONE_TASK(ActionCategory.TASKS, "Duplicate selected task(s)"),
    TASKS_SCHEDULE_TASK(ActionCategory.TASKS, "Schedule selected task(s)"),
    TASKS_UNSCHEDULE_TASK(ActionCategory.TASKS, "Unschedule selected task(s)"),

    EXPORT_ADD_CUSTOM_FIELD(ActionCategory.EXPORT, "Add custom field"),
    EXPORT_MOVE_UP(ActionCategory.EXPORT, "Move up"),
    EXPORT_MOVE_DOWN(ActionCategory.EXPORT, "Move down"),
    EXPORT_TICK_FIELDS(ActionCategory.EXPORT, "Tick selected field(s)"),
    EXPORT_UNTICK_FIELDS(ActionCategory.EXPORT, "Untick selected field(s)"),
    EXPORT_CLONE_UNIT(ActionCategory.EXPORT, "Duplicate selected unit(s)"),

    DATA_MASKING_EDIT_MASK(ActionCategory.DATA_MASKING, "Edit mask"),
    DATA_MASKING_ADD_CHILD(ActionCategory.DATA_MASKING, "Add child"),
    DATA_MASKING_ADD_SIBLING(ActionCategory.DATA_MASKING, "Add sibling"),
    DATA_MASKING_MOVE_UP(ActionCategory.DATA_MASKING, "Move up"),
    DATA_MASKING_MOVE_DOWN(ActionCategory.DATA_MASKING, "Move down"),

    MIGRATION_TO_SQL_NEW_MAPPING(ActionCategory.MIGRATION_TO_SQL, "New mapping"),
    MIGRATION_TO_SQL_ADD_CHILD(ActionCategory.MIGRATION_TO_SQL, "Add child mapping to selection"),
    MIGRATION_TO_SQL_ADD_SIBLING(ActionCategory.MIGRATION_TO_SQL, "Add sibling mapping to selection"),
    MIGRATION_TO_SQL_EDIT_MAPPING(ActionCategory.MIGRATION_TO_SQL, "Edit selected mapping"),
    MIGRATION_TO_SQL_TOGGLE_MAPPING(ActionCategory.MIGRATION_TO_SQL, "Include/exclude selected mapping(s)"),
    MIGRATION_TO_SQL_MOVE_UP(ActionCategory.MIGRATION_TO_SQL, "Move up"),
    MIGRATION_TO_SQL_MOVE_DOWN(ActionCategory.MIGRATION_TO_SQL, "Move down"),

    STORED_FUNCTIONS_SAVE(ActionCategory.STORED_FUNCTIONS, "Save function to database"),
    STORED_FUNCTIONS_RELOAD(ActionCategory.STORED_FUNCTIONS, "Reload this function from the database"),

    /**
     * SESSION_RESTORE is a category with a single action. actionsInCategory(SESSION_RESTORE)
     * returns just this constant, plus any constants whose category is reported as its child.
     */
    SESSION_RESTORE_CANCEL(ActionCategory.SESSION_RESTORE, "Cancel restoring the tabs"),

    COLLECTION_RUN_QUERY(ActionCategory.COLLECTION, "Run Query"),
    COLLECTION_COPY_WHOLE_QUERY(ActionCategory.COLLECTION, "Copy whole query"),
    COLLECTION_PASTE_WHOLE_QUERY(ActionCategory.COLLECTION, "Paste whole query"),

    /**
     * These constants use the BOOKMARK_ prefix but are filed under GLOBAL_QUERY_MANAGER. Look up
     * the category argument to find where each one is grouped.
     */
    BOOKMARK_NEW_QUERY(ActionCategory.GLOBAL_QUERY_MANAGER, "Create new query"),
    BOOKMARK_EDIT_QUERY(ActionCategory.GLOBAL_QUERY_MANAGER, "Edit selected query"),
    BOOKMARK_DUPLICATE(ActionCategory.GLOBAL_QUERY_MANAGER, "Duplicate selected query(s)"),
    BOOKMARK_DELETE(ActionCategory.GLOBAL_QUERY_MANAGER, "Delete selected query(s)"),
    BOOKMARK_FIND(ActionCategory.GLOBAL_QUERY_MANAGER, "Find query"),
    BOOKMARK_NEW_FOLDER(ActionCategory.GLOBAL_QUERY_MANAGER, "Create new folder"),
    BOOKMARK_RENAME(ActionCategory.GLOBAL_QUERY_MANAGER, "Rename selection"),
    BOOKMARK_OPEN_QUERY(ActionCategory.GLOBAL_QUERY_MANAGER, "Load the selected query"),

    /**
     * INDEX_MANAGER actions are separate from the MAIN_MENU_INDEX constants, even where the verbs
     * match, as with copy, drop and edit.
     */
    INDEX_EDIT(ActionCategory.INDEX_MANAGER, "Edit selected index"),
    INDEX_DROP(ActionCategory.INDEX_MANAGER, "Drop selected index"),
    INDEX_VIEW_DETAILS(ActionCategory.INDEX_MANAGER, "View selected index details"),
    INDEX_COPY(ActionCategory.INDEX_MANAGER, "Copy selected index"),
    INDEX_PASTE(ActionCategory.INDEX_MANAGER, "Paste index"),
    INDEX_REFRESH(ActionCategory.INDEX_MANAGER, "Refresh selected index"),

    /**
     * The lone semicolon ends the constant list, and the trailing comma before it is legal Java.
     * New constants go above this line so the fields and methods below stay valid.
     */
    ;

    /**
     * Assigned once in the constructor and never changed. Each constant's category, description
     * and hidden flag are therefore constant for the JVM run.
     */
    private final ActionCategory category;
    private final String description;
    /**
     * The hidden flag is only read back through isHidden(). Nothing in this enum filters on it, so
     * callers must check it themselves.
     */
    private final boolean hidden;

    /**
     * Delegates to the three-argument constructor with hidden set to false. This is how most
     * constants end up visible.
     */
    ShortcutAction(ActionCategory category, String description) {
        this(category, description, false);
    }

    /**
     * Stores all three values unchanged. A null category or description is not checked here; the
     * first later call that reads them would reveal the problem.
     */
    ShortcutAction(ActionCategory category, String description, boolean hidden) {
        this.category = category;
        this.description = description;
        this.hidden = hidden;
    }

    public ActionCategory getCategory() {
        return category;
    }

    /**
     * Walks values() in declaration order and keeps each constant for which its own category's
     * equalsOrIsChildOf(category) returns true. The hidden flag is not consulted, so the result
     * can include hidden actions such as the quick-connect shortcuts when their category matches.
     * A new list is collected on every call, and nothing is cached between calls.
     */
    public static List<ShortcutAction> actionsInCategory(ActionCategory category) {
        return Arrays.stream(values()).filter(action -> action.getCategory().equalsOrIsChildOf(category))
                .collect(Collectors.toList());
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reports the flag fixed at construction. For Exit and Preferences, that value depends on the
     * platform check done at class initialisation.
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Reads from AppSettings.getInstance().getKeyBindings() on every call instead of caching. A
     * binding changed in the settings is therefore returned on the very next call, and the answer
     * always comes from the bindings object, not from this enum.
     */
    public Accelerator getFirstKeyCombination() {
        return AppSettings.getInstance().getKeyBindings().getFirstKeyCombination(this);
    }

    /**
     * Asks the same bindings object for the first binding as an int, as opposed to the Accelerator
     * object returned by getFirstKeyCombination. Both go to the settings singleton independently.
     */
    public int getFirstAccelerator() {
        return AppSettings.getInstance().getKeyBindings().getFirstAccelerator(this);
    }

    /**
     * Calls format() on the result of getFirstKeyCombination with no null check. The bindings must
     * return an Accelerator for this action whenever this method is used.
     */
    public String formatFirstKeyCombination() {
        return getFirstKeyCombination().format();
    }

    /**
     * Returns whatever list the bindings object holds for this action. Its order decides which
     * entry counts as "first" for the single-result methods only if the bindings object keeps them
     * consistent, which this enum does not enforce.
     */
    public List<Accelerator> getKeyCombinations() {
        return AppSettings.getInstance().getKeyBindings().getKeyCombinations(this);
    }

    /**
     * The int counterpart of getKeyCombinations, also taken fresh from the settings singleton on
     * each call.
     */
    public List<Integer> getAccelerators() {
        return AppSettings.getInstance().getKeyBindings().getAccelerators(this);
    }

    /**
     * Formats each Accelerator and joins the results with a comma and a space, in list order. For
     * example, two combinations whose format() returns A and B give "A, B". An action with no
     * combinations gives an empty string, because joining an empty stream yields "".
     */
    public String formatKeyCombinations() {
        return getKeyCombinations().stream().map(Accelerator::format).collect(Collectors.joining(", "));
    }
}
