/*
 * Holds one account's id, name and the connections it grants, with a constructor that takes its
 * own copy of the list and a getter that never returns null.
 */
package t3.access.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An Access Manager account the user belongs to (a UUID string id and a name) with the connections
 * it grants. Read from the Access Manager's JSON.
 */
public class AccountInfo {

    private String id;
    private String name;
    private List<ConnectionInfo> connections = new ArrayList<>();

    public AccountInfo() {
    }

    public AccountInfo(String id, String name, List<ConnectionInfo> connections) {
        this.id = id;
        this.name = name;
        // Copying means later changes to the caller's list do not reach this account; a null list
        // becomes an empty modifiable one.
        this.connections = connections == null ? new ArrayList<>() : new ArrayList<>(connections);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Never null. */
    public List<ConnectionInfo> getConnections() {
        // Returns the live list when the field is set, and an immutable empty list only when the
        // field is null.
        return connections == null ? List.of() : connections;
    }
}
