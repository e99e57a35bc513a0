/*
 * A folder entry of the saved-query store, holding queries and other folders; it reports itself as
 * a folder, and its name is never null.
 */
package t3.eldanex.gui.store;

import java.time.Instant;

import app.eldanex.gui.queries.FolderEntry;
import t3.eldanex.gui.folder.FolderType;

/**
 * A folder of the saved-query store: it holds saved queries and other folders.
 */
public class BookmarkFolder extends BookmarkEntry implements FolderEntry {

    public BookmarkFolder(String name, Instant created) {
        // A folder has empty text and the folder type id; the name is set afterwards, since the
        // constructor's first argument is the text.
        super("", FolderType.typeId(), created);
        setName(name);
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    @Override
    public String getName() {
        String name = super.getName();
        // Returning "" instead of null keeps toString and the name comparisons in FolderRegistry
        // from failing on an unnamed folder.
        return name == null ? "" : name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
