/*
 * Plain mutable flag holder. Producers set the public fields directly and readers test them, with
 * no methods or checks in between, and a fresh instance answers false everywhere.
 */
package app.eldanex.gui;

/**
 * What the current tree selection (or clipboard) allows, read by the main menu and the Database
 * menu when they update their items. The tree fills it in from its selection; every flag starts
 * false, so an empty state disables everything.
 */
public class ContextMenuState {

    /** Something of this kind is selected. */
    public boolean hasSelection;
    /** Exactly one item of this kind is selected. */
    public boolean singleSelection;
    /** The selection holds this kind of item and nothing else. */
    public boolean soleSelection;
    /** The selection names one item, for singular labels ("Drop Database" vs "Drop Databases"). */
    public boolean singular;
    /** A collection is active in the selection. */
    public boolean hasActiveCollection;

    /**
     * The per-action flags; like the others, any flag that is not set stays false and so does not
     * allow its action.
     */
    public boolean canDropDatabase;
    public boolean canCopyAll;
    public boolean canPasteCollection;
    public boolean canPasteDatabase;
    public boolean canExport;
    public boolean canImport;
    public boolean canCopyConnection;
    public boolean canAddCollection;
    public boolean canAddView;
    public boolean canManageUsers;
    public boolean canManageRoles;
    public boolean canShowDbStats;
    public boolean canShowProfiler;
    public boolean canShowCollStats;
}
