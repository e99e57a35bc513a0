package t3.utils.nodes.sub;

/** TODO saved-queries */
public class ConnectionSubTab {
}
