/*
 * Builds a document tab that shows the window's operations: a toolbar over a vertical sash holding
 * the operations tree and a read-only log. Every selection, refresh or focus change goes through
 * update, which enables the buttons for that operation and fills the log with its lines. Sash
 * weights and the minimised state live in the descriptor: applyLayout reads them at start, and
 * storeLayout writes them on each pane resize and in getSavedState. Disposal hands the operations
 * back to the sidebar.
 */
package t3.utils.viewactions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.sidebar.SidebarComposite;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.operations.Operation;
import t3.utils.operations.OperationListener;
import t3.utils.operations.OperationsModel;
import t3.utils.operations.view.OperationsTree;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * The operations list popped out of the sidebar into a tab of its own: a toolbar (status log,
 * cancel, reveal, remove, cancel queued jobs), the tree of the window's operations and, below it,
 * the status log of the selected one. The split weights and whether the log is minimised are kept
 * in the tab's descriptor.
 */
public class TreeSectionBuilder extends DocumentTab implements Persistable {

  private final OperationsTab descriptor;
  private final AppWindow appWindow;
  private final SashForm sash;
  private final OperationsTree tree;
  private final Text logText;
  private final ToolItem showLogItem;
  private final ToolItem cancelItem;
  private final ToolItem revealItem;
  private final ToolItem removeItem;

  /** Brings the toolbar and the log in line with the selection; the event may be null. */
  final FocusListener focusHandler = new FocusAdapter() {
    @Override
    public void focusGained(FocusEvent e) {
      update(tree.getSelected());
    }
  };

  public TreeSectionBuilder(OperationsTab descriptor, ComponentParams params) {
    super((Composite) params.get("parent"), SWT.NONE);
    this.descriptor = descriptor;
    // A missing "appWindow" entry, or one that is not an AppWindow, falls back to
    // AppWindow.getInstance().
    Object window = params.get("appWindow");
    appWindow = window instanceof AppWindow w ? w : AppWindow.getInstance();
    setLayout(new GridLayout(1, false));

    ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
    toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    showLogItem = item(toolBar, IconKey.ShowStatusLog, "Show status log");
    cancelItem = item(toolBar, IconKey.Cancel, "Cancel operation");
    revealItem = item(toolBar, IconKey.FilePicker, "Open in file manager");
    removeItem = item(toolBar, IconKey.Broom, "Remove one finished operation");
    new ToolItem(toolBar, SWT.SEPARATOR);
    ToolItem clearQueueItem = item(toolBar, IconKey.BroomMultiple, "Cancel queued operations");
    // Every button starts disabled through item(), and only this one is enabled at once, because
    // update never touches it.
    clearQueueItem.setEnabled(true);

    sash = new SashForm(this, SWT.VERTICAL);
    sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    OperationsModel model = findModel();
    // Without the sidebar's model the tree gets a new model with a no-op callback, so
    // tree.getModel() is never null in the code below.
    tree = new OperationsTree(sash, model == null ? new OperationsModel(op -> { }) : model);
    logText = new Text(sash, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
    applyLayout();

    tree.getModel().addView(tree);
    tree.getViewer().addTreeListener(new TreeExpansionDispatcher(tree));
    restoreExpansion();
    tree.addListener(new ToolbarStateUpdater(this, showLogItem, cancelItem, revealItem, removeItem));
    tree.addListener(new OperationListener() {
      @Override
      public void onActivated(Operation operation) {
        update(operation);
      }

      @Override
      public void onRefresh(Operation operation) {
        update(operation);
      }

      @Override
      public void onDeactivated(Operation operation) {
      }

      @Override
      public void updateToolItems() {
        logText.setText("");
      }
    });
    tree.getViewer().getControl().addFocusListener(focusHandler);

    // Clearing the maximised control shows both panes again, which brings back a minimised log.
    showLogItem.addListener(SWT.Selection, e -> sash.setMaximizedControl(null));
    cancelItem.addListener(SWT.Selection, e -> {
      Operation operation = tree.getSelected();
      // Cancellability is checked again on click, because the operation may have changed since the
      // button was enabled.
      if (operation != null && operation.isCancellable()) {
        operation.cancel();
      }
    });
    revealItem.addListener(SWT.Selection, e -> reveal(tree.getSelected()));
    removeItem.addListener(SWT.Selection, e -> {
      Operation operation = tree.getSelected();
      if (operation != null && operation.isFinished()) {
        tree.getModel().remove(operation);
      }
    });
    clearQueueItem.addSelectionListener(new ClearTableListener(this, appWindow));
    // Every pane resize, including a sash drag, writes the current weights back to the descriptor.
    for (var child : sash.getChildren()) {
      child.addListener(SWT.Resize, e -> storeLayout());
    }
    addDisposeListener(e -> onClosed());
  }

  private static ToolItem item(ToolBar toolBar, IconKey icon, String toolTip) {
    ToolItem item = new ToolItem(toolBar, SWT.PUSH);
    item.setImage(IconRegistry.getImage(icon));
    item.setToolTipText(toolTip);
    item.setEnabled(false);
    return item;
  }

  private OperationsModel findModel() {
    SidebarComposite layout = appWindow == null ? null : appWindow.getLayout();
    // Null both when there is no sidebar layout and when that layout has no operations section;
    // the constructor then makes its own model.
    return layout == null || layout.getOperationsSection() == null ? null : layout.getModel();
  }

  /** The stored weights (tree, log) and minimised flag, as OperationsTab.createPanel left them. */
  private void applyLayout() {
    Object stored = descriptor.getProperty("treeViewWeights");
    // Only a list of exactly two positive numbers is used. For example, [300, 700] gives those
    // weights, while [0, 5], [1, 2, 3] or a missing property give 1:1.
    if (stored instanceof List<?> list && list.size() == 2
        && list.stream().allMatch(w -> w instanceof Number n && n.intValue() > 0)) {
      sash.setWeights(list.stream().mapToInt(w -> ((Number) w).intValue()).toArray());
    } else {
      sash.setWeights(1, 1);
    }
    if (Boolean.TRUE.equals(descriptor.getProperty("wasMinimized"))) {
      // A stored minimised flag means the log was hidden, so the tree alone is maximised.
      sash.setMaximizedControl(tree);
    }
  }

  private void storeLayout() {
    // A resize that arrives during or after disposal must not read the sash.
    if (isDisposed() || sash.isDisposed()) {
      return;
    }
    // Copied into an ArrayList of boxed Integers, the shape applyLayout accepts; for example,
    // weights {300, 700} become [300, 700].
    descriptor.setProperty("treeViewWeights", new ArrayList<>(Arrays.stream(sash.getWeights()).boxed().toList()));
    descriptor.setProperty("wasMinimized", sash.getMaximizedControl() == tree);
  }

  /** Opens the operations that were open in the sidebar's list. */
  private void restoreExpansion() {
    List<Object> expanded = new ArrayList<>();
    for (Operation operation : tree.getModel().getOperations()) {
      if (operation.isExpanded()) {
        expanded.add(operation);
      }
    }
    tree.getViewer().setExpandedElements(expanded.toArray());
  }

  private void update(Operation operation) {
    if (SwtUtils.isDisposed(logText)) {
      return;
    }
    showLogItem.setEnabled(operation != null);
    // Cancel needs a selected operation that is both running and cancellable, remove needs a
    // finished one, and reveal needs one with a file.
    cancelItem.setEnabled(operation != null && operation.isRunning() && operation.isCancellable());
    revealItem.setEnabled(operation != null && operation.getFile() != null);
    removeItem.setEnabled(operation != null && operation.isFinished());
    logText.setText(operation == null ? "" : String.join("\n", operation.getLog()));
  }

  private void reveal(Operation operation) {
    File file = operation == null ? null : operation.getFile();
    if (file == null) {
      return;
    }
    // A file is shown through its folder; for example, /data/out/export.json opens /data/out. A
    // directory opens itself, and a file with no parent opens nothing.
    File folder = file.isDirectory() ? file : file.getParentFile();
    if (folder != null) {
      // Program.launch opens the path with the system's associated program.
      Program.launch(folder.getAbsolutePath());
    }
  }

  /** The tab was closed: the operations go back to the sidebar. */
  private void onClosed() {
    SidebarComposite layout = appWindow == null ? null : appWindow.getLayout();
    // The operations go back only when the sidebar still exists and the window reports itself
    // idle.
    if (layout != null && !layout.isDisposed() && appWindow.isIdle()) {
      layout.showOperations();
    }
  }

  public OperationsTree getTree() {
    return tree;
  }

  @Override
  public TabDescriptorBase getSavedState() {
    // Stored first, so the saved descriptor holds the current weights.
    storeLayout();
    return descriptor;
  }
}
