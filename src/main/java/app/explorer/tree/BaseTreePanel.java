package app.explorer.tree;

/** TODO saved-queries */
public class BaseTreePanel {
}
