/*
 * Hands every selection event from the dialog's database control on to
 * FollowReferenceDialog.fetchCollections. The event's details are not passed on.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Loads the collections of the database picked in the follow-reference dialog.
 */
class DatabaseSelectionListener extends SelectionAdapter {

  final FollowReferenceDialog dialog;

  DatabaseSelectionListener(FollowReferenceDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void widgetSelected(SelectionEvent e) {
    dialog.fetchCollections();
  }
}
