/*
 * Decides what a double-click or Enter does for a tree node. Special nodes go through system
 * handling, the node openers and mode dispatch. Other nodes try the collection and view dispatch,
 * then expansion, then a chain of type checks. Anything no handler claims opens through the
 * navigator in the active tab. The mode saved in AppSettings picks whether collections and views
 * open in the shell, the aggregation editor, a SQL query or a collection tab. A handler whose
 * feature is not allowed returns false, so the node falls through to later handlers.
 */
package app.eldanex.gui;

import static t3.search.nodes.SearchIndexSupport.isSearchIndexNode;

import app.searchindex.SearchIndexOpener;
import static app.utils.Feature.AGGREGATION_EDITOR;
import static app.utils.Feature.COLLECTION_TAB;
import static app.utils.Feature.GRIDFS_TAB;
import static app.utils.Feature.INTELLISHELL;
import static app.utils.Feature.ROLES_TAB;
import static app.utils.Feature.SQL_QUERY;
import static app.utils.Feature.USERS_TAB;
import static app.utils.AppRuntime.canUseFeature;

import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;
import t3.utils.model.GridFsNode;
import t3.utils.tree.GroupNode;
import t3.utils.model.IgnoredNode;
import t3.utils.model.NodeLocation;
import t3.utils.model.NodeTreeViewer;
import t3.utils.model.ObjectNode;
import t3.utils.model.PlainNode;
import t3.utils.tree.ProjectNode;
import t3.utils.model.RolesNode;
import t3.utils.model.RootNode;
import t3.utils.model.SpecialNode;
import t3.utils.model.StatsNode;
import t3.utils.model.UsersNode;
import t3.utils.tree.ViewNode;
import t3.utils.model.tree.TreeItemNode;
import t3.utils.settings.AppSettings;

/** Handles open actions for tree nodes, based on node type and AppSettings. */
final class TreeNodeActionHandler {

	private final TreePanel controller;
	private final AppWindow appWindow;
	private final TabHandler tabHandler;
	private final NodeTreeViewer treeViewer;
	private final String nodeId;


	TreeNodeActionHandler(TreePanel controller, AppWindow appWindow,
			TabHandler tabHandler, NodeTreeViewer treeViewer, String nodeId) {
		this.controller = controller;
		this.appWindow = appWindow;
		this.tabHandler = tabHandler;
		this.treeViewer = treeViewer;
		this.nodeId = nodeId;
	}


	/**
	 * Nodes of these types are only expanded in the viewer, never opened.
	 */
	private boolean isExpandable(Object node) {
		return node instanceof ContainerNode ||
				node instanceof ProjectNode ||
				node instanceof GroupNode ||
				node instanceof TreeItemNode;
	}


	/** Handles the action (double-click or Enter) for the given node. */
	void handleAction(Object node) {
		// A null node does nothing.
		if (node==null) return;

		// Handle SpecialNodes first
		if (node instanceof SpecialNode specialNode) {
			if (handleSpecialNode(specialNode)) {
				return;
			}
		} else {
			// non-special nodes
			if (handleCollectionNode(node)) {
				return;
			}

			if (handleViewNode(node)) {
				return;
			}
			// Checked only after the collection and view dispatch, so those handlers get the first
			// claim on a node.
			if (isExpandable(node)) {
				treeViewer.setExpandedState(node, true);
				return;
			}
			if (handleGeneralNodes(node)) {
				return;
			}
		}

		// The fallback for every node no handler claimed, including collections and views whose
		// mode feature is not allowed.
		openDefault(node);
	}


	private boolean handleGeneralNodes(Object node) {
		if (node instanceof RootNode rootNode) {
			appWindow.getTreeHelper().expand(rootNode.getNode());
			return true;
		}

		if (node instanceof PlainNode) {
			openDefault(node);
			return true;
		}

		if (node instanceof GridFsNode && canUseFeature(GRIDFS_TAB)) {
			tabHandler.openTab(node);
			return true;
		}

		// Ignored nodes count as handled so that they never reach openDefault.
		if (node instanceof IgnoredNode) {
			return true;
		}

		if (handleWindowNodes(node)) {
			return true;
		}

		if (handleTabNodes(node)) {
			return true;
		}

		return false;
	}


	private boolean handleWindowNodes(Object node) {
		if (node instanceof ObjectNode) {
			appWindow.toggleObjectTab(node);
			return true;
		}

		if (node instanceof NodeLocation) {
			appWindow.openObjectTab(node);
			return true;
		}

		// Search index nodes open the search index tab of their collection.
		if (isSearchIndexNode(node)) {
			SearchIndexOpener.openForObject(node);
			return true;
		}

		return false;
	}


	private boolean handleTabNodes(Object node) {
		if (node instanceof StatsNode) {
			controller.statsPanel.show();
			return true;
		}

		// Without the feature this returns false, and the node falls back to openDefault in
		// handleAction.
		if (node instanceof UsersNode && canUseFeature(USERS_TAB)) {
			appWindow.getEditorPanel();
			return true;
		}

		if (node instanceof RolesNode && canUseFeature(ROLES_TAB)) {
			appWindow.getResultPanel();
			return true;
		}

		return false;
	}


	private boolean handleCollectionNode(Object node) {
		if (node instanceof CollectionTarget collectionNode) {
			if (dispatchByMode(collectionNode)) {
				return true;
			}
		}
		return false;
	}


	private boolean handleViewNode(Object node) {
		if (node instanceof ViewNode viewNode) {
			if (dispatchByMode(viewNode)) {
				return true;
			}
		}
		return false;
	}


	private boolean handleSpecialNode(SpecialNode specialNode) {
		// System nodes go only to SpecialNodeHandler; the remaining handlers are tried in order
		// until one returns true.
		if (specialNode.isSystem()) {
			SpecialNodeHandler.handle(appWindow, specialNode);
			return true;
		}

		if (NodeOpener.openNode(appWindow, specialNode)) {
			return true;
		}

		if (NodeOpener.openAlternate(appWindow, specialNode)) {
			return true;
		}

		if (dispatchByMode(specialNode)) {
			return true;
		}

		return false;
	}


	private boolean dispatchByMode(ConnectionTab node) {
		// The mode is read on every action, so a changed setting applies to the next open. For
		// example, in SQL mode without the SQL_QUERY feature this returns false and the caller
		// carries on.
		var mode = AppSettings.getInstance().getMode();

		return switch (mode) {
			case INTELLISHELL           -> openInIntellishell(node);
			// The aggregation and SQL branches act on nodeId rather than on the node itself.
			case AGGREGATION_BUILDER    -> openAggregationEditor();
			case SQL                    -> openSqlQuery();
			default                     -> openInCollectionTab(node);
		};
	}


	private boolean openInIntellishell(ConnectionTab node) {
		if (canUseFeature(INTELLISHELL)) {
			openDefault(node);
			return true;
		}
		return false;
	}


	private boolean openAggregationEditor() {
		if (canUseFeature(AGGREGATION_EDITOR)) {
			controller.getNavigator().openNamedTab(nodeId);
			return true;
		}
		return false;
	}


	private boolean openSqlQuery() {
		if (canUseFeature(SQL_QUERY)) {
			controller.getNavigator().runInCurrentTab(nodeId);
			return true;
		}
		return false;
	}


	/**
	 * Only collection targets and views open here; any other node kind, or a missing feature,
	 * returns false.
	 */
	private boolean openInCollectionTab(ConnectionTab node) {
		if (canUseFeature(COLLECTION_TAB)) {
			if (node instanceof CollectionTarget collectionNode) {
				controller.openCollection(collectionNode, nodeId);
				return true;
			}

			if (node instanceof ViewNode viewNode) {
				controller.openView(viewNode);
				return true;
			}
		}
		return false;
	}


	private void openDefault(Object node) {
		// Opens the node using the tab that is active in the window's tab folder at that moment.
		controller.getNavigator().openWithTab(node, appWindow.getTabFolder().getActiveTab(), nodeId);
	}

}
