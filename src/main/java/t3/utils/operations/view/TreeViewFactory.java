package t3.utils.operations.view;

/** TODO */
public class TreeViewFactory {
}
