/*
 * Holds a replica set name and its member servers as reported by discovery; the constructor copies
 * the given list and getMembers hands out a fresh copy, so callers can never change the stored
 * members.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.List;

import t3.utils.connman.hosts.Server;

/**
 * What a replica set member told about its set when asked (Discover): the set's name and its
 * members.
 */
public class ReplicaSetInfo {

    private final String replicaSetName;
    private final List<Server> members;

    public ReplicaSetInfo(String replicaSetName, List<Server> members) {
        this.replicaSetName = replicaSetName;
        // A null list becomes an empty one, so getMembers never returns null.
        this.members = members == null ? new ArrayList<>() : new ArrayList<>(members);
    }

    /**
     * The set's name, or null when the server did not report one.
     */
    public String getReplicaSetName() {
        return replicaSetName;
    }

    public List<Server> getMembers() {
        return new ArrayList<>(members);
    }

    @Override
    public String toString() {
        return "ReplicaSetInfo[" + replicaSetName + ", " + members + "]";
    }
}
