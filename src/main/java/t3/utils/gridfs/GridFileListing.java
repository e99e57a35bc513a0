/*
 * Carries one page of GridFileInfo entries with its paging window; offset and limit describe the
 * page, and total is the overall count.
 */
package t3.utils.gridfs;

import java.util.List;

public class GridFileListing {
    public List files;
    public int offset;
    public int index;
    public int limit;
    public int total;

    public void removeFilesNamed(String name) {
        int i = 0;
        while (i < files.size()) {
            // files is a raw List, so any element that is not a GridFileInfo throws
            // ClassCastException here.
            if (((GridFileInfo) files.get(i)).getName().equals(name)) {
                // the next element moved into this position, so do not advance
                files.remove(i);
                continue;
            }
            i++;
        }
    }

    public boolean hasMore() {
        // Example: offset 50, limit 50, total 120 gives 100 < 120, so more remain.
        return offset + limit < total;
    }
}
