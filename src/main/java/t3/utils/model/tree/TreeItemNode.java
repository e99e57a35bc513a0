package t3.utils.model.tree;

/** TODO */
public class TreeItemNode {
}
