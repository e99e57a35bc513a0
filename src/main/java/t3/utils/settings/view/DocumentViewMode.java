/*
 * Names the three views a result can open in by default.
 */
package t3.utils.settings.view;

/**
 * The view a result opens in by default (the "defaultViewMode" setting).
 */
public enum DocumentViewMode {
    TREE_VIEW,
    TABLE_VIEW,
    JSON_VIEW
}
