/*
 * Tab descriptor of type "OperationsTab" at schema version 1. Its panels are built by createPanel
 * after it repairs two stored properties.
 */
package t3.utils.viewactions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class OperationsTab extends TabDescriptorBase {
  public OperationsTab() {}

  public OperationsTab(final Map connectionParams) {
    super(connectionParams);
  }

  @Override
  public int getSchemaVersion() {
    return 1;
  }

  @Override
  public String getType() {
    return "OperationsTab";
  }

  public TreeSectionBuilder createPanel(final ComponentParams connView) {
    List<Integer> list;
    try {
      // Any error while reading or casting treeViewWeights, such as a non-list value, stores and
      // uses the default [1, 1]; a null value passes the cast unchanged.
      list = (List<Integer>) this.getProperty("treeViewWeights");
    } catch (Throwable t) {
      list = new ArrayList<>();
      list.add(1);
      list.add(1);
      this.setProperty("treeViewWeights", list);
    }
    // Unboxing throws on a null or non-Boolean value, and that resets wasMinimized to false.
    try {
      ((Boolean) this.getProperty("wasMinimized")).booleanValue();
    } catch (Throwable t) {
      this.setProperty("wasMinimized", false);
    }
    return new TreeSectionBuilder(this, connView);
  }

  @Override
  public Persistable newPanel(final ComponentParams connectionView) {
    return this.createPanel(connectionView);
  }
}
