package t3.utils.connman.hosts;

/** TODO */
public class Server {
}
