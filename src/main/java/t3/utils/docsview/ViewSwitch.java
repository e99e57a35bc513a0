/*
 * Pairs each document view with its combo value and its stored view mode, and can test whether a
 * panel shows that view or switch the panel to it.
 */
package t3.utils.docsview;

import app.utils.docsview.DocsViewPanel;
import app.utils.docsview.DocsViewType;
import t3.utils.settings.view.DocumentViewMode;

/**
 * A switch to one of the three document views: how to tell it is showing, how to show it and
 * what to remember as the default view.
 */
enum ViewSwitch {
  TREE(DocsViewType.TREE, DocumentViewMode.TREE_VIEW),
  TABLE(DocsViewType.TABLE, DocumentViewMode.TABLE_VIEW),
  JSON(DocsViewType.JSON, DocumentViewMode.JSON_VIEW);

  private final DocsViewType comboView;
  private final DocumentViewMode persistedType;

  ViewSwitch(DocsViewType comboView, DocumentViewMode persistedType) {
    this.comboView = comboView;
    this.persistedType = persistedType;
  }

  boolean isShowing(DocsViewPanel panel) {
    // Compares the panel's current type by identity, which works because enum constants are
    // unique.
    return panel.getViewType() == comboView;
  }

  void show(DocsViewPanel panel) {
    // TREE is handled by the default branch, so any constant not listed falls back to the tree
    // view.
    switch (this) {
      case TABLE -> panel.showTableView();
      case JSON -> panel.showJsonView();
      default -> panel.showTreeView();
    }
  }

  DocsViewType comboView() {
    return comboView;
  }

  DocumentViewMode persistedType() {
    return persistedType;
  }
}
