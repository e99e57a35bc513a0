/*
 * Opens the current-operations view for the active workspace when its widget is selected, taking
 * the location from the active document tab or, failing that, from the tree selection.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.swt.tabs.DocumentTab2;
import t3.utils.swt.tabs.TabWorkspace;
import t3.utils.nodes.DocumentLocation;

class OpenDocumentListener extends SelectionAdapter {
  final DatabaseMenuBuilder owner;

  OpenDocumentListener(final DatabaseMenuBuilder owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(final SelectionEvent e) {
    // While an inline tree edit is in progress, the click only commits the edit and opens nothing.
    if (owner.appWindow.getTreePanel().isEditing()) {
      owner.appWindow.getTreePanel().inlineEditor.apply();
      return;
    }

    final var tab = ((TabWorkspace) owner
        .connectionSupplier.get()).getActiveControl();
    final var tree = owner.appWindow.getTreePanel();
    // A document tab supplies the connection, database and collection; with any other active
    // control, the node selected in the tree does. The location carries no document.
    if (tab instanceof DocumentTab2) {
      final var docTab = (DocumentTab2)tab;
      owner.appWindow.openCurrentOps(
          (TabWorkspace) owner.connectionSupplier.get(),
          new DocumentLocation(
              docTab.getConnection(),
              docTab.getDatabase(),
              docTab.getCollection(),
              null
          ));
    } else if (tree.getSelectedConnection() != null) {
      // A missing database or collection selection becomes null for that level, and with several
      // collections selected only the first one's name is used. With neither a document tab nor a
      // selected connection, nothing is opened.
      final var database = tree.getSelectedDatabase();
      final var collections = tree.getSelectedCollections();
      owner.appWindow.openCurrentOps((TabWorkspace) owner.connectionSupplier.get(),
          new DocumentLocation(tree.getSelectedConnection(), database == null ? null : database.getName(),
              collections.isEmpty() ? null : collections.get(0).getName(), null));
    }
  }
}
