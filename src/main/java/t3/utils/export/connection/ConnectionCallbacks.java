package t3.utils.export.connection;

/** SKEL-IMPORT */
public interface ConnectionCallbacks {
}
