/*
 * Describes an entry of the connection folder list by its id, its parent's id and its name. Its
 * defaults place the entry in the local workspace and allow saving into it, and an implementation
 * can override either.
 */
package t3.nodes;

import java.util.UUID;

/**
 * A saved connection or connection folder as it appears in folder lists (the folder combo of the
 * connection dialog): its id, its parent's id, its name and the workspace it belongs to.
 */
public interface IMongoConfig {

    UUID getConfigId();

    UUID getParentConfigId();

    String getName();

    /**
     * The workspace (local or shared) the entry lies in; local by default.
     */
    default ConfigNode getWorkspace() {
        return ConfigNode.LOCAL;
    }

    /**
     * Whether connections may be saved into this entry; true unless it is managed elsewhere.
     */
    default boolean isWritable() {
        return true;
    }
}
