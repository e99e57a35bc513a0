/*
 * Plain mutable holder of enable flags: every field starts false by Java default, a tab sets those
 * it supports, and the main menu reads them. There is no logic or validation here; fields are read
 * and written directly.
 */
package app.eldanex.gui;

/**
 * Which main-menu actions a tab enables while it is active. Everything starts disabled; each tab
 * kind switches on what it supports and the main menu applies the result.
 */
public class MenuState {
    public boolean openCollectionTabEnabled;
    public boolean aggregationEnabled;
    public boolean intelliShellEnabled;
    public boolean mapReduceEnabled;
    public boolean visualQueryBuilderEnabled;
    public boolean aiHelperEnabled;
    public boolean sqlEnabled;
    public boolean editorActive;
    public boolean resultActionsEnabled;
    public boolean tabActionsEnabled;
    public boolean fileEditorActive;
    public boolean queryEditorActive;
    public boolean scriptEditorActive;
    public boolean taskEditorActive;
    public boolean queryLoadable;
    public boolean scriptLoadable;
}
