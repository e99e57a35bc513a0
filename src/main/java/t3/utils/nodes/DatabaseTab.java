package t3.utils.nodes;

/** TODO saved-queries */
public class DatabaseTab {
}
