package app.utils.connman;

/** TODO */
public enum ConnectionOperation {
}
