/*
 * Visitor over the explorer tree's node types: a node's accept method calls the one visit method
 * for its own type, as LocalResourcesNode does with visitLocalResources. Every method has an empty
 * default body, so an implementation overrides only the node types it handles and silently ignores
 * the rest.
 */
package app.explorer.tree;

import t3.domain.ItemCount;

public interface NodeVisitor {

  default void visitLocalResources(LocalResourcesNode node) {
  }

  default void visitHashedNode(HashedNode queryNode) {
  }

  default void visitDatabaseNode(DatabaseNode node) {
  }

  default void visitWorkbench(WorkbenchNode workbench) {
  }

  default void visitTaskItem(TaskItem taskItem) {
  }

  default void visitQueryFolder(QueryFolder queryFolder) {
  }

  default void visitRemoteConnection(RemoteConnectionItem remoteConnection) {
  }

  default void visitConnection(ConnectionItem connection) {
  }

  default void visitTaskFolder(TaskFolder taskFolder) {
  }

  default void visitBookmark(BookmarkItem bookmark) {
  }

  default void visitInviteSource(InviteSource inviteSource) {
  }

  default void visitHoverCanvas(HoverCanvas hoverCanvas) {
  }

  default void visitCustomTreeNode(CustomTreeNode treeNode) {
  }

  default void visitImportNode(ImportNode importNode) {
  }

  default void visitSearchIndexSpec(SearchIndexSpecNode spec) {
  }

  /**
   * Takes a domain ItemCount rather than a tree node type.
   */
  default void visitItemCount(ItemCount itemCount) {
  }

  default void visitContextItem(ContextItem node) {
  }
}
