package t3.explorer.tree.nodes;

/**
 * The kind of a tree node that lies in a centrally managed folder (access manager): its
 * connection settings come from the server, only SSL and SSH can be changed locally.
 */
public interface FolderItem {

    /**
     * The name of the managed folder (the account the connections come from).
     */
    String getFolderName();
}
