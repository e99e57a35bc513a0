package app.utils.connman;

/**
 * Someone holding privileges on namespaces of a deployment, e.g. a database user.
 */
public interface PrivilegeHolder {

    String getName();

    /** True when a privilege is granted on exactly this database and collection. */
    boolean hasPrivilegeOn(String database, String collection);
}
