/*
 * Subclasses the masking editor only to add findSelection. It returns getMaskingConfig unchanged:
 * a copy of the edited masks, or empty once the dialog was cancelled or closed.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.dialog;

import java.util.List;
import java.util.Optional;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;

/**
 * The field masking editor as the collection import tab opens it.
 */
public class MaskingDialog extends MaskingEditorDialog {

    public MaskingDialog(Shell parent, TabState unit) {
        super(parent, unit);
    }

    /** The masked fields as edited; empty after the dialog was cancelled. */
    public Optional<List> findSelection() {
        return getMaskingConfig();
    }
}
