/*
 * Collects what a documents view reports about its selection as a set of enum flags and answers
 * the menus' questions from that set. The view chains with(...) calls on a new instance. Each
 * selection query reads its flag directly, each action query also needs menuEnabled, and the three
 * copy queries also need copyEnabled. Both switches start true, so a new state with no flags
 * answers false to every query until flags are added.
 */
package app.utils.docsview;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import t3.utils.docsview.DocumentsViewHost;

/**
 * What the selection of a documents view allows, read by the context menu and the View menu. The
 * view fills it in from its selection with {@link #with}; a state made for a busy view allows
 * nothing. Every action also needs the menu to be enabled, the copy actions need copying enabled.
 */
public class DocumentState {

    /** The facts about the selection a view can report. */
    public enum Flag {
        /**
         * Flags up to MULTIPLE_DOCUMENTS are read through the is/has methods, ENABLE-free; the
         * rest are read through the can methods.
         */
        SINGLE_FIELD, DOCUMENT_SELECTION, TREE_DOCUMENTS, TABLE_DOCUMENTS, TREE_CELL, TABLE_CELL,
        MULTI_SELECTION, ARRAY_ELEMENT, FIELD_SELECTED, ELEMENT_SELECTED, SINGLE_ELEMENT, RENAMABLE,
        FIELD_CONTAINER, COLUMN_CONTAINER, SINGLE_DOCUMENT, MULTIPLE_DOCUMENTS,
        REFRESH, STEP_INTO_COLUMN, STEP_INTO_CELL, STEP_OUT, SAVE_LOAD, INSERT_DOCUMENT, VIEW_DOCUMENT,
        EDIT_DOCUMENT, COPY_DOCUMENT, COPY_SELECTED_DOCUMENTS, COPY_SELECTED_ITEMS, PASTE_DOCUMENTS,
        EXPAND, EXPAND_RECURSIVELY, COLLAPSE, FOLLOW_REFERENCE, OPEN_VISUAL_QUERY, REFRESH_VIEW,
        REFRESH_DOCUMENT, SHOW_DIALOGS, EXPORT, IMPORT
    }

    /** Whether embedded fields of the table view are currently hidden or shown. */
    public enum EmbeddedFieldsMode {
        COLLECTION_HIDE_EMBEDDED_FIELDS,
        COLLECTION_SHOW_EMBEDDED_FIELDS
    }

    private final DocumentsViewHost host;
    private final Object settings;
    /**
     * Starts empty, so every query answers false until with adds flags; adding the same flag twice
     * changes nothing.
     */
    private final Set<Flag> flags = EnumSet.noneOf(Flag.class);
    /**
     * Null until withEmbeddedFieldsMode is called; getEmbeddedFieldsMode turns null into an empty
     * Optional.
     */
    private EmbeddedFieldsMode embeddedFieldsMode;
    /**
     * Both switches start true, so only a later setMenuEnabled(false) or setCopyEnabled(false)
     * blocks actions whose flags are set.
     */
    private boolean menuEnabled = true;
    private boolean copyEnabled = true;

    /** The state of a view that reports nothing yet (for example while it is busy). */
    public DocumentState(DocumentsViewHost host) {
        this(host, null);
    }

    /**
     * @param settings the settings of the view's connection, kept for what they restrict
     */
    public DocumentState(DocumentsViewHost host, Object settings) {
        this.host = host;
        this.settings = settings;
    }

    /** Records a fact about the selection. */
    public DocumentState with(Flag flag) {
        // Returns this so a view can chain calls, e.g.
        // state.with(Flag.SINGLE_DOCUMENT).with(Flag.COPY_DOCUMENT).
        flags.add(flag);
        return this;
    }

    public DocumentState withEmbeddedFieldsMode(EmbeddedFieldsMode mode) {
        // Passing null clears the mode again, which makes getEmbeddedFieldsMode empty.
        this.embeddedFieldsMode = mode;
        return this;
    }

    public void setMenuEnabled(boolean menuEnabled) {
        this.menuEnabled = menuEnabled;
    }

    public void setCopyEnabled(boolean copyEnabled) {
        this.copyEnabled = copyEnabled;
    }

    /**
     * Selection facts ignore both enable switches; they only say whether the flag was recorded.
     */
    private boolean is(Flag flag) {
        return flags.contains(flag);
    }

    private boolean can(Flag flag) {
        // Action queries: a recorded flag counts only while the menu is enabled.
        return menuEnabled && flags.contains(flag);
    }

    private boolean canCopy(Flag flag) {
        // Copy queries need both switches: with COPY_DOCUMENT recorded but copy disabled,
        // canCopyDocument answers false.
        return copyEnabled && can(flag);
    }

    // selection facts
    public boolean isSingleField() { return is(Flag.SINGLE_FIELD); }
    public boolean isDocumentSelection() { return is(Flag.DOCUMENT_SELECTION); }
    public boolean hasTreeDocuments() { return is(Flag.TREE_DOCUMENTS); }
    public boolean hasTableDocuments() { return is(Flag.TABLE_DOCUMENTS); }
    public boolean hasTreeCell() { return is(Flag.TREE_CELL); }
    public boolean hasTableCell() { return is(Flag.TABLE_CELL); }
    public boolean isMultiSelection() { return is(Flag.MULTI_SELECTION); }
    public boolean isArrayElement() { return is(Flag.ARRAY_ELEMENT); }
    public boolean isFieldSelected() { return is(Flag.FIELD_SELECTED); }
    public boolean isElementSelected() { return is(Flag.ELEMENT_SELECTED); }
    public boolean isSingleElement() { return is(Flag.SINGLE_ELEMENT); }
    public boolean isRenamable() { return is(Flag.RENAMABLE); }
    public boolean isFieldContainer() { return is(Flag.FIELD_CONTAINER); }
    public boolean isColumnContainer() { return is(Flag.COLUMN_CONTAINER); }
    public boolean isSingleDocument() { return is(Flag.SINGLE_DOCUMENT); }
    /**
     * Reads the same DOCUMENT_SELECTION flag as isDocumentSelection, so the two always agree.
     */
    public boolean hasDocumentSelection() { return is(Flag.DOCUMENT_SELECTION); }
    public boolean hasMultipleDocumentsSelection() { return is(Flag.MULTIPLE_DOCUMENTS); }

    // actions
    public boolean canRefresh() { return can(Flag.REFRESH); }
    public boolean canStepIntoColumn() { return can(Flag.STEP_INTO_COLUMN); }
    public boolean canStepIntoCell() { return can(Flag.STEP_INTO_CELL); }
    public boolean canStepOut() { return can(Flag.STEP_OUT); }
    public boolean canSaveLoad() { return can(Flag.SAVE_LOAD); }
    public boolean canInsertDocument() { return can(Flag.INSERT_DOCUMENT); }
    public boolean canViewDocument() { return can(Flag.VIEW_DOCUMENT); }
    public boolean canEditDocument() { return can(Flag.EDIT_DOCUMENT); }
    /**
     * The three copy actions go through canCopy; every other action goes through can.
     */
    public boolean canCopyDocument() { return canCopy(Flag.COPY_DOCUMENT); }
    public boolean canCopySelectedDocuments() { return canCopy(Flag.COPY_SELECTED_DOCUMENTS); }
    public boolean canCopySelectedItems() { return canCopy(Flag.COPY_SELECTED_ITEMS); }
    public boolean canPasteDocuments() { return can(Flag.PASTE_DOCUMENTS); }
    public boolean canExpand() { return can(Flag.EXPAND); }
    public boolean canExpandRecursively() { return can(Flag.EXPAND_RECURSIVELY); }
    public boolean canCollapse() { return can(Flag.COLLAPSE); }
    public boolean canFollowReference() { return can(Flag.FOLLOW_REFERENCE); }
    public boolean canOpenVisualQuery() { return can(Flag.OPEN_VISUAL_QUERY); }
    public boolean canRefreshView() { return can(Flag.REFRESH_VIEW); }
    public boolean canRefreshDocument() { return can(Flag.REFRESH_DOCUMENT); }
    public boolean canShowDialogs() { return can(Flag.SHOW_DIALOGS); }
    public boolean canExport() { return can(Flag.EXPORT); }
    public boolean canImport() { return can(Flag.IMPORT); }

    /** Present when the view can hide or show embedded fields. */
    public Optional<EmbeddedFieldsMode> getEmbeddedFieldsMode() {
        return Optional.ofNullable(embeddedFieldsMode);
    }
}
