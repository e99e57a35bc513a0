/*
 * Shows a check-style tool item labelled "Context (n)" with the number of held contexts.
 * setContexts stores an immutable copy and refreshes the label, which repacks the item's tool bar
 * and relays out this composite and its parent so the new width fits. The lock and toggle setters
 * only touch widgets that are not disposed.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

class ContextToolBar extends Composite {
    final Consumer onPick;
    final Runnable onClose;
    /**
     * Never null, since setContexts maps null to an empty list, so the label's size() call cannot
     * fail.
     */
    private List<?> contexts = Collections.emptyList();

    private ToolItem contextToggle;
    ToolItem lockToggle;
    boolean locked;
    private static final boolean ENABLED = false;

    ContextToolBar(Composite parent, Consumer onPick, Runnable onClose) {
        super(parent, SWT.NONE);
        this.onPick = onPick;
        this.onClose = onClose;

        setLayout(t3.utils.swt.GridLayoutBuilder.create()
                .numColumns(1)
                .margins(0, 0)
                .spacing(8, 0)
                .build());
        setLayoutData(t3.utils.swt.GridDataBuilder.create()
                .align(SWT.FILL, SWT.CENTER)
                .grab(true, false)
                .build());

        createContextItem(this);

        updateLockImage();
        // Writes the real count, 0 for the initial empty list.
        updateContextLabel();
    }

    private void createContextItem(Composite parent) {
        ToolBar contextBar = (ToolBar) t3.utils.swt.WidgetFactory2.TOOL_BAR.create(parent);
        contextBar.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());
        contextToggle = new ToolItem(contextBar, SWT.CHECK);
        contextToggle.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.Labels));
        contextToggle.setText("Context (0)");
        contextToggle.setToolTipText("Toggle the context picker");
        contextToggle.addSelectionListener(new ContextToggleListener(this));
    }

    private void createLockItem(Composite parent) {
        ToolBar lockBar = (ToolBar) t3.utils.swt.WidgetFactory2.TOOL_BAR.create(parent);
        lockBar.setLayoutData(t3.utils.swt.GridDataBuilder.create().align(SWT.BEGINNING, SWT.CENTER).build());
        lockToggle = new ToolItem(lockBar, SWT.CHECK);
        lockToggle.setText("Lock Tab");
        lockToggle.setSelection(locked);
        lockToggle.addSelectionListener(new LockToggleListener(this));
    }

    void setLocked(boolean locked) {
        this.locked = locked;
        // A disposed lock item is skipped, but the flag is still recorded and the image refresh
        // still runs.
        if (!t3.utils.swt.SwtUtils.isDisposed(lockToggle)) lockToggle.setSelection(locked);
        updateLockImage();
    }

    void setContexts(List<?> contexts) {
        // The copy decouples the shown count from later edits to the caller's list; List.copyOf
        // throws NullPointerException on null elements.
        this.contexts = contexts == null ? Collections.emptyList() : List.copyOf(contexts);
        updateContextLabel();
    }

    void setContextToggled(boolean toggled) {
        // Setting the selection from code fires no SWT selection event, so the toggle listener is
        // not re-entered.
        if (t3.utils.swt.SwtUtils.isDisposed(contextToggle)) return;
        contextToggle.setSelection(toggled);
    }

    final void updateLockImage() {
        if (t3.utils.swt.SwtUtils.isDisposed(lockToggle)) return;
        lockToggle.setImage(t3.utils.gui.icons.IconRegistry.getImage(t3.utils.gui.icons.IconKey.RetainTabsToggled));
    }

    private void updateContextLabel() {
        if (t3.utils.swt.SwtUtils.isDisposed(contextToggle)) return;
        // For example, twelve contexts give "Context (12)", which is wider than "Context (0)".
        contextToggle.setText("Context (" + contexts.size() + ")");
        ToolBar parentBar = contextToggle.getParent();
        if (!t3.utils.swt.SwtUtils.isDisposed(parentBar)) {
            // Repacking resizes the tool bar to the new text; without it a longer label could be
            // clipped.
            parentBar.pack(true);
        }
        // This composite and then its parent relay out with all descendants, so the width change
        // propagates upward.
        layout(true, true);
        Composite parentComposite = getParent();
        if (!t3.utils.swt.SwtUtils.isDisposed(parentComposite)) parentComposite.layout(true, true);
    }
}
