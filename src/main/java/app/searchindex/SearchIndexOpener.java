/*
 * Opens a collection's search-index editor as a closable document tab, reusing a tab that already
 * shows the same connection, database and collection. openForObject turns a tree selection into a
 * collection target. openSearchIndexes then searches every live tab folder for a matching tab, and
 * either focuses and refreshes it or creates a new tab in the main window's folder.
 */
package app.searchindex;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import app.eldanex.gui.AppWindow;
import t3.utils.tree.CollectionTarget;
import app.utils.connman.Connection;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.swt.tabs.DocumentTabFolder;
import t3.utils.swt.tabs.TabContainer;

/**
 * Opens the search-indexes tab of a collection, or focuses it when it is already open.
 */
public final class SearchIndexOpener
{
  private SearchIndexOpener()
  {
  }

  /**
   * Returns true whenever a target is resolved, even when openSearchIndexes then rejects it as
   * unusable.
   */
  public static boolean openForObject(Object selected)
  {
    CollectionTarget target = resolveTarget(selected);
    if (target == null)
    {
      return false;
    }
    openSearchIndexes(target);
    return true;
  }

  /**
   * Only the two search-index tree node types resolve; anything else, null included, gives null.
   */
  private static CollectionTarget resolveTarget(Object selected)
  {
    if (selected instanceof SearchIndexCollection)
    {
      return ((SearchIndexCollection)selected).getCollection();
    }
    if (selected instanceof SearchIndexItem)
    {
      return ((SearchIndexItem)selected).getFolder().getCollection();
    }
    return null;
  }

  /**
   * Returns the panel shown, or empty when the target is null, invalid or has no connection.
   */
  public static Optional openSearchIndexes(CollectionTarget target)
  {
    if (!isUsable(target))
    {
      return Optional.empty();
    }
    Connection conn = target.getConnection();
    String db = target.getDatabaseName();
    String name = target.getName();

    Optional existing = findExistingTab(conn, db, name);
    if (existing.isPresent())
    {
      return focusExistingTab((ClosableTab)existing.get());
    }

    // A new tab always goes into the main window's folder, although the search for an existing tab
    // covers all folders.
    DocumentTabFolder tabFolder = AppWindow.getInstance().getTabFolder();
    TabContainer container = tabFolder.getContainer();

    ClosableTab tab = tabFolder.createTab(container);
    tab.setShowClose(true);
    tab.setText("Search Indexes - " + name);

    SearchIndexTab panel = SearchIndexTab.create(container, conn, db, name);
    tab.setControl(panel);

    tabFolder.showTab(tab);

    return Optional.of(panel);
  }

  private static Optional focusExistingTab(ClosableTab tab)
  {
    tab.getParentFolder().setSelection(tab);
    DocumentTab content = tab.getContent();
    if (content instanceof SearchIndexTab)
    {
      SearchIndexTab panel = (SearchIndexTab)content;
      SwtUtils.activate(panel.getShell());
      panel.refresh();
      return Optional.of(panel);
    }
    return Optional.empty();
  }

  private static boolean isUsable(CollectionTarget target)
  {
    return (target != null) && !target.isInvalid() && (target.getConnection() != null);
  }

  /**
   * Takes the first match in folder order and then tab order; disposed folders are skipped.
   */
  private static Optional findExistingTab(Connection conn, String db, String collection)
  {
    return DocumentTabFolder.getAll().stream()
      .filter(folder -> !AppWindow.isDisposed(folder))
      .flatMap(folder -> Arrays.stream(folder.getTabs()))
      .filter(tab ->
      {
        DocumentTab content = tab.getContent();
        return (content instanceof SearchIndexTab)
          && matchesTarget((SearchIndexTab)content, conn, db, collection);
      })
      .findFirst();
  }

  /**
   * conn must be non-null, which isUsable ensures on this path. A tab with no connection never
   * matches. Connections compare by id; database and collection names compare with null-safe
   * equality.
   */
  static boolean matchesTarget(SearchIndexTab tab, Connection conn, String db, String collection)
  {
    boolean sameConn = (tab.getConnection() != null)
      && Objects.equals(tab.getConnection().getId(), conn.getId());
    boolean sameDb = Objects.equals(tab.getDatabase(), db);
    return sameConn && sameDb && Objects.equals(tab.getCollection(), collection);
  }
}
