/*
 * Static helpers that move the main window's tree selection to the node for a connection, a
 * database under it, or a collection inside that database. Each public entry point resolves a
 * connection id (the *ByConnection variants turn a null connection into a null id). It then finds
 * the first project node in the application's node list whose connection has that id, and descends
 * through findDatabase and the collection lookups before calling the tree panel's selectNode.
 * Every selection except clearSelection does nothing when tree sync is off in AppSettings. Each
 * lookup that comes back null either ends the call or, in revealPath and focusPath, selects the
 * nearest parent found.
 */
package app.eldanex.gui;

import java.util.UUID;

import t3.utils.settings.AppSettings;
import app.utils.connman.Connection;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ContainerNode;
import t3.utils.j.DatabaseChildNode;
import t3.utils.tree.ProjectNode;

public final class NodeSelector {

  private NodeSelector() {
  }

  public static void selectNodeById(
      final AppWindow appWindow,
      final UUID connectionId
  ) {
    if (!AppSettings.getInstance().isTreeSyncEnabled()) {
      return;
    }
    // A null id means there is no connection to select, and findNode needs a non-null id because
    // it calls equals on it.
    if (connectionId == null) {
      return;
    }

    final ProjectNode projectNode = findNode(appWindow, connectionId);
    if (projectNode == null) {
      return;
    }

    appWindow.getTreePanel().selectNode(projectNode, true);
  }

  public static void selectNodeByConnection(
      final AppWindow appWindow,
      final Connection connection
  ) {
    final UUID connectionId = connection == null ? null : connection.getId();
    selectNodeById(appWindow, connectionId);
  }

  /**
   * Scans the application's nodes in order and returns the first ProjectNode whose connection id
   * equals connectionId, or null if none matches. Project nodes without a connection never match,
   * and connectionId must be non-null since equals is called on it.
   */
  private static ProjectNode findNode(
      final AppWindow appWindow,
      final UUID connectionId
  ) {
    for (final Object item : appWindow.getMongoApp().getNodes()) {
      if (item instanceof ProjectNode) {
        final var projectNode = (ProjectNode) item;
        final UUID nodeConnectionId =
            projectNode.getConnection() == null ? null : projectNode.getConnection().getId();
        if (connectionId.equals(nodeConnectionId)) {
          return projectNode;
        }
      }
    }
    return null;
  }

  public static void selectChildNode(
      final AppWindow appWindow,
      final UUID connectionId,
      final String databaseName
  ) {
    if (!AppSettings.getInstance().isTreeSyncEnabled()) {
      return;
    }
    if (connectionId == null) {
      return;
    }

    final ProjectNode projectNode = findNode(appWindow, connectionId);
    if (projectNode == null) {
      return;
    }

    // A database name that findDatabase cannot resolve leaves the tree selection unchanged.
    final ContainerNode containerNode = projectNode.findDatabase(databaseName);
    if (containerNode == null) {
      return;
    }

    appWindow.getTreePanel().selectNode(containerNode, true);
  }

  public static void selectChildByConnection(
      final AppWindow appWindow,
      final Connection connection,
      final String databaseName
  ) {
    final UUID connectionId = connection == null ? null : connection.getId();
    selectChildNode(appWindow, connectionId, databaseName);
  }

  public static void selectPathByConnection(
      final AppWindow appWindow,
      final Connection connection,
      final String databaseName,
      final String targetName
  ) {
    final UUID connectionId = connection == null ? null : connection.getId();
    selectPath(appWindow, connectionId, databaseName, targetName);
  }

  /**
   * Picks the deepest selection the arguments allow. With an id, a database and a target name it
   * reveals the target; with only an id and a database it selects the database node; otherwise it
   * falls back to the connection node, which itself ignores a null id. For example (id, "sales",
   * null) selects the sales database node.
   */
  public static void selectPath(
      final AppWindow appWindow,
      final UUID connectionId,
      final String databaseName,
      final String targetName
  ) {
    if (isPathValid(connectionId, new TargetSpec(databaseName, targetName))) {
      revealPath(appWindow, connectionId, databaseName, targetName);
    } else if (isTargetValid(connectionId, databaseName)) {
      selectChildNode(appWindow, connectionId, databaseName);
    } else {
      selectNodeById(appWindow, connectionId);
    }
  }

  private static boolean isPathValid(
      final UUID connectionId,
      final TargetSpec target
  ) {
    return connectionId != null
          && target.database() != null
          && target.collection() != null;
  }

  private static boolean isTargetValid(
      final UUID connectionId,
      final String databaseName)
  {
    return connectionId != null && databaseName != null;
  }

  public static void revealPathByConnection(
      final AppWindow appWindow,
      final Connection connection,
      final String databaseName,
      final String targetName
  ) {
    final UUID connectionId = connection == null ? null : connection.getId();
    revealPath(appWindow, connectionId, databaseName, targetName);
  }

  /**
   * Unlike focusPath, a missing database stops here without selecting anything, and the target
   * name is looked up both as a collection and as any other child node.
   */
  public static void revealPath(
      final AppWindow appWindow,
      final UUID connectionId,
      final String databaseName,
      final String targetName
  ) {
    final var target = new TargetSpec(databaseName, targetName);
    if (!canReveal(connectionId, target)) {
      return;
    }

    final ProjectNode projectNode = findNode(appWindow, connectionId);
    if (projectNode == null) {
      return;
    }

    final ContainerNode containerNode = projectNode.findDatabase(databaseName);
    if (containerNode == null) {
      return;
    }

    showTarget(appWindow, containerNode, findTarget(containerNode, target));
  }

  private static boolean canReveal(
      final UUID connectionId,
      final TargetSpec target)
  {
    return AppSettings.getInstance().isTreeSyncEnabled()
        && connectionId != null
        && target.database() != null
        && target.collection() != null;
  }

  /**
   * Tries the name as a collection first and only then as a general child node, so a collection
   * wins when both exist; returns null when neither matches.
   */
  private static DatabaseChildNode findTarget(
      final ContainerNode containerNode,
      final TargetSpec target
  ) {
    final CollectionTarget collection = containerNode.findCollection(target.collection());
    return collection != null
      ? collection
      : containerNode.getChildNode(target.collection());
  }

  /**
   * When no target was found the database node is selected instead, with the flag false rather
   * than true.
   */
  private static void showTarget(
      final AppWindow appWindow,
      final ContainerNode containerNode,
      final DatabaseChildNode target
  ) {
    if (target == null) {
      appWindow.getTreePanel().selectNode(containerNode, false);
    } else {
      appWindow.getTreePanel().selectNode(target, true);
    }
  }

  /**
   * Requires a non-null connection, database and collection name. Each level that cannot be
   * resolved selects its parent instead: an unknown database selects the project node and an
   * unknown collection selects the database node, both with the flag false.
   */
  public static void focusPath(
      final AppWindow appWindow,
      final Connection connection,
      final String databaseName,
      final String collectionName
  ) {
    final var target = new TargetSpec(databaseName, collectionName);
    if (!canFocus(connection, target)) {
      return;
    }

    // canFocus only checked the connection object itself, so its id still has to be checked before
    // findNode.
    final UUID connectionId = connection.getId();
    if (connectionId == null) {
      return;
    }

    final ProjectNode projectNode = findNode(appWindow, connectionId);
    if (projectNode == null) {
      return;
    }

    final ContainerNode containerNode = projectNode.findDatabase(databaseName);
    if (containerNode == null) {
      appWindow.getTreePanel().selectNode(projectNode, false);
      return;
    }

    final CollectionTarget collectionNode =
        containerNode.findCollection(target.collection());
    if (collectionNode == null) {
      appWindow.getTreePanel().selectNode(containerNode, false);
      return;
    }

    selectItem(appWindow, collectionNode, target.collection());
  }

  private static boolean canFocus(
      final Connection connection,
      final TargetSpec target
  ) {
    return AppSettings.getInstance().isTreeSyncEnabled()
        && connection != null
        && target.database() != null
        && target.collection() != null;
  }

  private static void selectItem(
      final AppWindow appWindow,
      final CollectionTarget collectionNode,
      final String collectionName
  ) {
    // The collection's own node is selected (the tree's nodes are the collections themselves).
    appWindow.getTreePanel().selectNode(collectionNode, true);
  }

  public static void clearSelection(final AppWindow appWindow) {
    appWindow.getTreePanel().selectNode(null, false);
  }
}
