/*
 * Shows a tree of saved tasks limited to the allowed types plus folders. A double-click on an item
 * wraps its ManagedJob in a one-element list, passes the list to onSelect and then runs onClose.
 * The tree is also given onSelect when it is constructed.
 */
package t3.utils.export.options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import task.model.LabelFactory;
import task.model.ManagedJob;
import task.model.TaskTree;
import t3.task.feature.FeatureGate;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class TaskLoadPanel {
  private final Set allowedTypes;
  private final Consumer onSelect;
  private final Runnable onClose;

  public TaskLoadPanel(Composite container, Consumer onSelect, Runnable onClose, Set allowedTypes) {
    this.onSelect = onSelect;
    this.onClose = onClose;
    // Copies the caller's set before adding FOLDER, so the caller's set is left unchanged and
    // folders are always among the types handed to the tree.
    Set types = new HashSet(allowedTypes);
    types.add(FeatureGate.FOLDER);
    this.allowedTypes = types;
    this.buildLayout(container);
  }

  public static String getTitle() {
    return "Load task";
  }

  public static String describeTaskSet(Set allowedTypes) {
    String typeDesc = "";
    // Names the type only when exactly one is allowed. With zero or several types the text reads
    // "Select a previously saved task." followed by the restore sentence. One type described as "A
    // & B" gives "Select a previously saved A && B task.", because in SWT text a single & marks a
    // mnemonic and && shows a literal ampersand.
    if (allowedTypes.size() == 1) {
      // A size of exactly one means findFirst always finds an element, so get() returns a value
      // here.
      FeatureGate type = (FeatureGate) allowedTypes.stream().findFirst().get();
      typeDesc = type.getDescription().replace("&", "&&") + " ";
    }
    String description = "Select a previously saved " + typeDesc + "task. Nimbus Explorer will load and restore all its units and configurations.";
    return description;
  }

  private void buildLayout(Composite container) {
    Composite panel = new Composite(container, SWT.NONE);
    panel.setLayout(GridLayoutBuilder.builder().equalWidth(false).margins(0, 0).spacing(-1, 0).build());
    panel.setLayoutData(GridDataBuilder.builder().grab(true, true).padding(4, 4).build());
    TaskTree tree = new TaskTree(panel, false, LabelFactory.create(SwtUtils.message(680), 0, 0), this.onSelect, () -> {
    }, true);
    tree.setTypes(this.allowedTypes);
    Tree saveTree = tree.getTree();
    saveTree.layout();
    tree.expandTo(1);
    saveTree.addListener(SWT.MouseDoubleClick, (event) -> {
      List selectedItems = new ArrayList();
      // Looks up the item under the pointer; a double-click on empty space finds none and does
      // nothing.
      TreeItem item = saveTree.getItem(new Point(event.x, event.y));
      if (item != null) {
        selectedItems.add((ManagedJob) item.getData());
        this.onSelect.accept(selectedItems);
        // Runs only when an item was hit, and after onSelect, so the selection is delivered before
        // the panel is closed.
        this.onClose.run();
      }

    });
  }
}
