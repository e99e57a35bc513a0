/*
 * Selection handler that takes its group out of the parent group and then refreshes the parent. On
 * a group with no parent, such as the root, it does nothing.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * A subgroup's Delete button: removes the subgroup from its parent group, which then refreshes.
 */
class InputAction extends SelectionAdapter {
  final QueryGroup group;

  InputAction(QueryGroup group) {
    this.group = group;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    final QueryGroup parent = group.getParentGroup();
    if (parent == null) {
      return;
    }
    parent.removeItem(group);
    parent.refresh();
  }
}
