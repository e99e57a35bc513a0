package app.utils.connman;

/** TODO */
public class ConnectionManager {
    public static ConnectionManager getInstance() { return null; }
}
