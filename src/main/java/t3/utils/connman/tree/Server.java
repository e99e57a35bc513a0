package t3.utils.connman.tree;

/** TODO */
public class Server {
}
