package app.utils;

/** TODO */
public class ConnectionInfo {
}
