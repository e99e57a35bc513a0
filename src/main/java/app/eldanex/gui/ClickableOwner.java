/*
 * Composite with two columns: the first row holds a read-only styled text line and a link, and a
 * second row holds a warning label that spans both columns. refresh rebuilds everything from the
 * label supplier, the current mode's action text and the optional descriptor, then lays the parent
 * out again. A click on the line or the link runs the chooser; a text drop is used as a key into
 * DragDataStore and passes the staged list to the drop handler. The chooser and the drop handler
 * both refresh afterwards.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.DragDataStore;
import t3.utils.export.ImportDescriptor;

/**
 * Shows the chosen source or target of an import/export as a styled line with a "Select..." or
 * "Change..." link. Clicking the line or the link runs the chooser; connection tree nodes dropped
 * on it are handed to the drop handler. A descriptor, when set, adds a warning line for a missing
 * or read-only choice.
 */
public class ClickableOwner extends Composite {
    private final Supplier<StyledString> labelSupplier;
    private final Runnable chooser;
    private final Consumer<List> dropHandler;
    private final StyledText label;
    private final Link actionLink;
    private final Label warning;
    /**
     * Must never be null, because refresh calls getActionText on it, starting with the call at the
     * end of the constructor.
     */
    private CopyMenuHelper mode;
    private ImportDescriptor descriptor;

    public ClickableOwner(Composite parent, CopyMenuHelper mode, Supplier<StyledString> labelSupplier,
            Runnable chooser, Consumer<List> dropHandler) {
        super(parent, SWT.NONE);
        this.mode = mode;
        this.labelSupplier = labelSupplier;
        this.chooser = chooser;
        this.dropHandler = dropHandler;

        final GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        label = new StyledText(this, SWT.READ_ONLY | SWT.SINGLE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setEditable(false);
        // Removing the caret and copying the parent's background makes the read-only StyledText
        // look like a plain label while it keeps its style ranges.
        label.setCaret(null);
        label.setBackground(parent.getBackground());
        label.addMouseListener(new RunOnMouseDownListener(this, this::choose));

        actionLink = new Link(this, SWT.NONE);
        actionLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        actionLink.addListener(SWT.Selection, e -> choose());

        warning = new Label(this, SWT.WRAP);
        final GridData warningData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // The warning starts excluded from the layout, so it takes up no height until refresh has
        // a message to show.
        warningData.exclude = true;
        warning.setLayoutData(warningData);
        warning.setVisible(false);
        warning.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_RED));

        final DropTarget dropTarget = new DropTarget(this, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT);
        // Only text is accepted: the drop data is a string key, not the nodes themselves.
        dropTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                onDrop(event.data);
            }
        });

        // Runs last, after every widget and field has been set, because refresh reads all of them.
        refresh();
    }

    /**
     * Switches between select and change mode and redraws the line.
     */
    public void setMode(CopyMenuHelper mode) {
        // label suppliers switch the mode while the line is redrawn; only a change redraws again
        if (this.mode == mode) {
            return;
        }
        this.mode = mode;
        refresh();
    }

    /**
     * Sets what the warning line reports on (missing or read-only choice) and redraws.
     */
    public void setDescriptor(ImportDescriptor descriptor) {
        this.descriptor = descriptor;
        refresh();
    }

    /**
     * Re-reads the label and the descriptor.
     */
    public void refresh() {
        if (isDisposed()) {
            return;
        }
        // A null supplier gives an empty line rather than an error.
        final StyledString text = labelSupplier == null ? new StyledString("") : labelSupplier.get();
        label.setText(text.getString());
        label.setStyleRanges(text.getStyleRanges());
        actionLink.setText("<a>" + mode.getActionText() + "</a>");

        String message = null;
        if (descriptor != null) {
            // A missing-choice message takes priority; the read-only message is built only when
            // there is none. An empty message counts the same as none.
            message = descriptor.getMissingMessage();
            if (message == null && descriptor.isReadOnly()) {
                message = "The connection '" + descriptor.getConnectionName() + "' is read-only.";
            }
        }
        final boolean show = message != null && !message.isEmpty();
        warning.setText(show ? message : "");
        warning.setVisible(show);
        ((GridData) warning.getLayoutData()).exclude = !show;
        // Lays out the parent, not just this composite, because the warning row changes this
        // composite's height.
        getParent().layout(true, true);
    }

    private void choose() {
        if (chooser != null) {
            chooser.run();
            // Refreshes after the chooser returns, so whatever choice it made shows up in the
            // label at once.
            refresh();
        }
    }

    /**
     * A drop carries the key under which the drag source staged the dragged tree nodes.
     */
    private void onDrop(Object key) {
        // A null handler, or drop data that is not a string, makes the drop a no-op.
        if (dropHandler == null || !(key instanceof String)) {
            return;
        }
        final Object nodes = DragDataStore.getData((String) key);
        // A key with no staged data, or data that is not a List, is ignored and no refresh
        // happens.
        if (nodes instanceof List) {
            dropHandler.accept((List) nodes);
            refresh();
        }
    }
}
