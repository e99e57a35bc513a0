/*
 * Names a GridFS bucket in the tree and derives its two collection names from the node name:
 * bucket fs gives fs.files and fs.chunks.
 */
package t3.utils.model;

import t3.utils.tree.CollectionNode;
import t3.utils.tree.GroupNode;

/**
 * A GridFS bucket of a database (its "name.files" and "name.chunks" collections shown as one node);
 * opening it opens the GridFS tab.
 */
public class GridFsNode extends CollectionNode {

    public GridFsNode(String bucketName, GroupNode group) {
        super(bucketName, group);
    }

    public String getBucketName() {
        return getName();
    }

    public String getFilesCollection() {
        // Plain concatenation, so the node name must be the bare bucket name without a suffix.
        return getName() + ".files";
    }

    public String getChunksCollection() {
        return getName() + ".chunks";
    }

    /** Read from the server's collections, so a refresh of the tree forgets it and reads it again. */
    @Override
    protected boolean isFromServer() {
        return true;
    }
}
