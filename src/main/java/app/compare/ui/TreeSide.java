/*
 * Names which side a tree shows: source or target.
 */
package app.compare.ui;

enum TreeSide {
    SourceTree,
    TargetTree;
}
