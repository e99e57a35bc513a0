/*
 * Interface for resources offered for quick sharing, exposing only their name.
 */
package t3.sharing;

/**
 * A resource that can be quick-shared with other users (a connection or a saved query).
 */
public interface ShareableResource {

    String getName();
}
