package app.utils.connman;

/** SKEL-IMPORT */
public class ConnectionWarnings {
}
