package t3.utils.tree;

/** TODO */
public class GroupNode {
}
