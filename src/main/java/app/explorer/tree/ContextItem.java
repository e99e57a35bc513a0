/*
 * Builds the group node of the Git repositories. initialize lists every repository from
 * GitService, adds one section per repository and fills it with that repository's top-level
 * connections; ConnectionItem nests the rest.
 */
package app.explorer.tree;

import java.util.List;

import app.utils.connman.GitConnectionManager;
import t3.domain.ItemCount;
import t3.git.GitRepository;
import t3.git.GitService;
import t3.utils.gui.icons.IconKey;
import t3.veltavio.connection.DatabaseConnection;

/**
 * The group of the Git repositories in a resource tree; each repository lists the connections
 * kept in it.
 */
public class ContextItem extends GroupNode {

    public ContextItem() {
        super("Git repositories", null);
        initialize();
    }

    @Override
    public void initialize() {
        // Clearing first lets initialize run again without duplicating repositories.
        clearChildren();
        for (GitRepository repository : GitService.getRepositories()) {
            ItemCount repositoryNode = addChild(new ItemCount(repository));
            List<DatabaseConnection> connections = GitConnectionManager.getInstance().getConnections(repository);
            SharedConnectionItem section = repositoryNode.addChild(new SharedConnectionItem(true));
            // Only connections without a parent are added here. The full list is passed on so
            // folders can find their children.
            connections.stream()
                    .filter(connection -> connection.getParentId() == null)
                    .forEach(connection -> section.addChild(new ConnectionItem(connection, connections)));
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public IconKey getIcon() {
        return IconKey.GitSharingFolder;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitContextItem(this);
    }

    @Override
    public boolean equals(Object o) {
        // All instances are equal and share one hash, so a rebuilt group maps onto the existing
        // tree node.
        return o instanceof ContextItem;
    }

    @Override
    public int hashCode() {
        return ContextItem.class.hashCode();
    }
}
