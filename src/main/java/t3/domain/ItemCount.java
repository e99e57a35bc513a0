/*
 * Resource tree item for a Git repository. Identity, name and directory all come from the
 * repository, and it keeps a non-negative incoming-change count. Visitors are dispatched to
 * visitItemCount.
 */
package t3.domain;

import java.io.File;

import app.explorer.tree.NodeVisitor;
import app.explorer.tree.ResourceItem;
import t3.git.GitRepository;
import t3.utils.gui.icons.IconKey;

/**
 * A Git repository in the resource tree, with the number of changes waiting to be pulled (shown
 * after its name).
 */
public class ItemCount extends ResourceItem {

    private final GitRepository repository;
    /**
     * Volatile so that a count written on one thread is seen by readers on another without
     * locking.
     */
    private volatile int count;

    public ItemCount(GitRepository repository) {
        super(repository.getName());
        this.repository = repository;
    }

    public GitRepository getRepository() {
        return repository;
    }

    /** The folder of the repository's work tree. */
    public File getDirectory() {
        return repository.getDirectory();
    }

    /** The number of incoming changes; 0 when there are none or none are known. */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        // Negative counts are stored as 0; for example, -3 becomes 0.
        this.count = Math.max(0, count);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.GitSharingFolder;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitItemCount(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the repository. Two items for the same repository are equal
        // whatever their counts, which keeps them interchangeable in sets and maps.
        return o instanceof ItemCount other && repository.equals(other.repository);
    }

    @Override
    public int hashCode() {
        return repository.hashCode();
    }
}
