package t3.explorer.tree.items;

/** TODO saved-queries */
public class ResourceIds {
}
