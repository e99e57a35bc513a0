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
    // While the tree is being edited inline, this action commits the edit and opens nothing.
    if (owner.appWindow.getTreePanel().isEditing()) {
      owner.appWindow.getTreePanel().inlineEditor.apply();
      return;
    }

    final var tab = ((TabWorkspace) owner
        .connectionSupplier.get()).getActiveControl();
    // Only a document tab supplies the connection, database and collection. The location carries
    // no document, and any other active control is ignored.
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
    }
  }
}
