package app.utils.connman;

/** TODO */
public class Connection {
}
