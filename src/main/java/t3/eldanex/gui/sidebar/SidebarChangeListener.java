/*
 * A model listener for the operations pane that handles creation, update and deletion events the
 * same way, passing each one to a single method that posts a task through SwtUtils.runLater.
 */
package t3.eldanex.gui.sidebar;

import t3.utils.model.ModelEvent;
import t3.utils.model.ModelListener;
import t3.utils.swt.SwtUtils;

class SidebarChangeListener implements ModelListener {
  final OperationsPane owner;

  SidebarChangeListener(OperationsPane owner) {
    this.owner = owner;
  }

  @Override
  public void onCreated(ModelEvent event) {
    notifyChanged();
  }

  @Override
  public void onUpdated(ModelEvent event) {
    notifyChanged();
  }

  @Override
  public void onDeleted(ModelEvent event) {
    notifyChanged();
  }

  private void notifyChanged() {
    SwtUtils.runLater(() -> {});
  }
}
