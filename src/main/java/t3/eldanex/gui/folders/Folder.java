/*
 * A BookmarkFolder with no behavior of its own; the name and creation time go straight to the base
 * class.
 */
package t3.eldanex.gui.folders;

import java.time.Instant;

import t3.eldanex.gui.store.BookmarkFolder;

/**
 * A folder created by the user in the saved-query store ("New folder").
 */
public class Folder extends BookmarkFolder {

    public Folder(String name, Instant created) {
        super(name, created);
    }
}
