/*
 * Extends the masking editor with one accessor, getSelectedSample. It returns getMaskingConfig
 * unchanged: a copy of the edited masks, or empty once the editor was cancelled or closed.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.editor;

import java.util.List;
import java.util.Optional;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.eldanex.gui.datamasking.datamaskinggui.dialog.MaskingEditorDialog;

/**
 * The field masking editor as the SQL import tab opens it.
 */
public class SessionState extends MaskingEditorDialog {

    public SessionState(Shell parent, TabState unit) {
        super(parent, unit);
    }

    /** The masked fields as edited; empty after the editor was cancelled. */
    public Optional<List> getSelectedSample() {
        return getMaskingConfig();
    }
}
