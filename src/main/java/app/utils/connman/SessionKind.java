package app.utils.connman;

/** SKEL-IMPORT */
public enum SessionKind {
}
