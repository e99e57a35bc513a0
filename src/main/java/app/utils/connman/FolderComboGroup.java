/*
 * Builds one grid cell, spanning span columns, that holds a read-only drop-down combo with a
 * warning icon beside it. The icon's visibility follows an AtomicBoolean owned by the caller. On
 * each combo selection, updateWarning is queued with asyncExec, so it reads the flag only after
 * the other selection listeners have run. Callers fill and read the combo through getCombo.
 */
package app.utils.connman;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * The folder row of the connection dialog: a read-only combo of the folders and a warning icon
 * shown while the dialog marks the chosen folder as invalid (not writable).
 */
class FolderComboGroup {

    private final Combo combo;
    private final Label warning;
    /**
     * Shared with the creator, who writes it; this class only reads it.
     */
    private final AtomicBoolean invalid;

    FolderComboGroup(Composite parent, AtomicBoolean invalid, int span) {
        this.invalid = invalid;
        Composite group = new Composite(parent, SWT.NONE);
        group.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).spacing(5, 0).create());
        group.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(span, 1).create());
        combo = new Combo(group, SWT.READ_ONLY | SWT.DROP_DOWN);
        combo.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        warning = new Label(group, SWT.NONE);
        warning.setImage(IconRegistry.getImage(IconKey.Warning));
        warning.setToolTipText("Connections cannot be saved in this folder. Please choose another folder.");
        warning.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.END, SWT.CENTER).create());
        // Starts hidden, so the flag's value is not shown before the first selection.
        warning.setVisible(false);
        // The dialog updates the flag in its own selection listener, which runs after this one;
        // the icon follows once all listeners have run.
        combo.addListener(SWT.Selection, e -> combo.getDisplay().asyncExec(this::updateWarning));
    }

    private void updateWarning() {
        // The queued runnable may run after the dialog has closed, so a disposed label is skipped
        // rather than touched.
        if (!warning.isDisposed()) {
            warning.setVisible(invalid.get());
        }
    }

    Combo getCombo() {
        return combo;
    }
}
