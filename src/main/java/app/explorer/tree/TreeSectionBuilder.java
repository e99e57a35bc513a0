/*
 * Fills the resource tree's context menu by double dispatch: a node's accept calls one visit
 * method here, and that method adds the entries for that kind of node through the panel's add
 * methods. Several kinds also make one added entry the menu's default item. The builder keeps no
 * menu of its own and reads the panel's contextMenu on each call, so that field must hold the menu
 * being filled while a node is visited.
 */
package app.explorer.tree;

import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.MenuUtils;
import app.utils.FeatureFlag;
import t3.domain.ItemCount;
import t3.sharing.invites.InviteService;

/**
 * Fills the resource tree's context menu for the node it visits, with the menu sections of
 * {@link ResourceTreePanel} that fit the kind of node.
 */
public class TreeSectionBuilder implements NodeVisitor {

    private final ResourceTreePanel panel;

    public TreeSectionBuilder(ResourceTreePanel panel) {
        this.panel = panel;
    }

    /**
     * Read on every call rather than stored, so entries always go into whatever menu the panel
     * holds in contextMenu at that moment.
     */
    private Menu menu() {
        return panel.contextMenu;
    }

    @Override
    public void visitLocalResources(LocalResourcesNode node) {
        // The folder entry is added and also made the default, so it is the entry a default
        // selection runs; the invite entries come after it.
        menu().setDefaultItem(panel.addFolderDefaultItem(node, menu()));
        addInviteItems();
    }

    @Override
    public void visitHashedNode(HashedNode node) {
        panel.addSharedFolderMenu(node, menu());
    }

    @Override
    public void visitBookmark(BookmarkItem bookmark) {
        panel.addBookmarkMenu(bookmark, menu());
    }

    @Override
    public void visitQueryFolder(QueryFolder queryFolder) {
        panel.addQueryFolderMenu(queryFolder, menu());
    }

    @Override
    public void visitTaskItem(TaskItem taskItem) {
        panel.addTaskMenu(taskItem, menu());
    }

    @Override
    public void visitTaskFolder(TaskFolder taskFolder) {
        panel.addTaskFolderMenu(taskFolder, menu());
    }

    @Override
    public void visitConnection(ConnectionItem connection) {
        panel.addConnectionFolderMenu(connection, menu());
    }

    @Override
    public void visitRemoteConnection(RemoteConnectionItem remoteConnection) {
        panel.addRemoteConnectionMenu(remoteConnection, menu());
    }

    @Override
    public void visitCustomTreeNode(CustomTreeNode treeNode) {
        // Shared connection sections get their own menu; every other custom node gets only the
        // folder default entry.
        if (treeNode instanceof SharedConnectionItem section) {
            panel.addSharedConnectionMenu(section, menu());
        } else {
            menu().setDefaultItem(panel.addFolderDefaultItem(treeNode, menu()));
        }
    }

    @Override
    public void visitInviteSource(InviteSource inviteSource) {
        // isSharedFolder decides between the pending-invite menu and the plain invite menu for
        // this source.
        if (inviteSource.isSharedFolder()) {
            panel.addPendingInviteMenu(menu(), inviteSource);
        } else {
            panel.addInviteMenu(menu(), inviteSource);
        }
    }

    @Override
    public void visitItemCount(ItemCount repository) {
        // A repository gets the folder default entry, then a separator, then an entry that adds a
        // Git remote to the repository it wraps.
        menu().setDefaultItem(panel.addFolderDefaultItem(repository, menu()));
        MenuUtils.addSeparator(menu());
        panel.addMenuItem(menu(), "Add Git &remote...", event -> panel.addGitRemote(repository.getRepository()));
    }

    @Override
    public void visitContextItem(ContextItem node) {
        menu().setDefaultItem(panel.addFolderDefaultItem(node, menu()));
    }

    /** The answers to all pending invitations, with team sharing on. */
    private void addInviteItems() {
        // While the team sharing flag is off, both groups are skipped. Otherwise each group is
        // added behind its own separator only when InviteService has invitations of that kind, so
        // an empty list adds neither a separator nor an entry.
        if (!FeatureFlag.TEAM_SHARING.isEnabled()) {
            return;
        }
        if (!InviteService.INSTANCE.getSharedFolderInvitations().isEmpty()) {
            MenuUtils.addSeparator(menu());
            panel.addAllInviteItems(menu());
        }
        if (!InviteService.INSTANCE.getQuickShareInvitations().isEmpty()) {
            MenuUtils.addSeparator(menu());
            panel.addDeclineAllInvitesItem(menu());
        }
    }
}
