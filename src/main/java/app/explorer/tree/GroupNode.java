package app.explorer.tree;

/** TODO */
public class GroupNode {
}
