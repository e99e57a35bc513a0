/*
 * Represents one shared folder as a resource group, taking its name, ids, query root and
 * permissions from the wrapped SharedEntity. It keeps GroupNode's isLocal answer of false, so
 * initialize gives it neither connections nor tasks. It gets only its queries, read from the
 * registry folder whose id is the shared folder's UUID.
 */
package app.explorer.tree;

import java.util.UUID;

import sharing.ContextProvider;
import sharing.SharedEntity;
import t3.explorer.ResourceId;
import t3.sharing.TreeSectionBuilder;
import t3.utils.gui.icons.IconKey;

/**
 * A shared folder (team sharing) at the top of a resource tree, with the member's permission on
 * it. Its saved queries lie in the query folder that has the shared folder's UUID.
 */
public class HashedNode extends GroupNode {

    private final SharedEntity folder;

    public HashedNode(SharedEntity folder, ContextProvider contextProvider) {
        super(folder.getName(), contextProvider);
        this.folder = folder;
        // Called only after folder is set, because building the query section reads
        // getQueryRootId, which dereferences folder.
        initialize();
    }

    public SharedEntity getFolder() {
        return folder;
    }

    public SharedEntity getSharedEntity() {
        return folder;
    }

    /** The ids of the shared folder (its UUID and object id). */
    public ResourceId getDescriptor() {
        return new ResourceId(folder.getUuid(), folder.getId());
    }

    /** The id of the folder that owns the shared folder's queries. */
    public UUID getOwnerId() {
        return folder.getUuid();
    }

    public UUID getCollectionId() {
        return folder.getUuid();
    }

    @Override
    public UUID getQueryRootId() {
        return folder.getUuid();
    }

    @Override
    public String getName() {
        // Read from the entity on each call rather than taken from the name stored at
        // construction.
        return folder.getName();
    }

    public boolean isAdministrator() {
        return folder.getPermission() == TreeSectionBuilder.ADMIN;
    }

    /** True when the member may manage access to the folder (administrators only). */
    public boolean canManage() {
        return isAdministrator();
    }

    @Override
    public boolean canEdit() {
        // This answer is what GroupSection.isModifiable reports for the folder's query section.
        return folder.isWritable();
    }

    @Override
    public IconKey getIcon() {
        return IconKey.ManageAccessFolder;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitHashedNode(this);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the shared entity alone, so a node rebuilt for the same folder by
        // refreshTopLevelNodes equals the old one.
        return o instanceof HashedNode other && folder.equals(other.folder);
    }

    @Override
    public int hashCode() {
        return folder.hashCode();
    }
}
