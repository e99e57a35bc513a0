/*
 * Pairs a shared folder with its resources. The constructor copies the list into a new ArrayList
 * and turns null into an empty list, so resources is never null and later changes to the caller's
 * list do not reach it.
 */
package sharing;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared folder as the sharing service sends it: the folder and the resources it holds (without
 * their content).
 */
public class FolderPayload {

    public final SharedEntity folder;
    public final List<QueryResource> resources;

    public FolderPayload(SharedEntity folder, List<QueryResource> resources) {
        this.folder = folder;
        this.resources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
    }
}
