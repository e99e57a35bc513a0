package t3.utils.export.sqlimport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import task.model.TargetComparator;
import t3.utils.swt.SwtUtils;

/**
 * The "Open field masking editor" item of the SQL import: enabled only where data masking is
 * licensed.
 */
class MaskingToolItem extends ToolItem {

    final SqlImportTab tab;
    final Composite section;

    MaskingToolItem(SqlImportTab tab, ToolBar toolBar, int style, Composite section) {
        super(toolBar, style);
        this.tab = tab;
        this.section = section;
    }

    @Override
    protected void checkSubclass() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean licensed = TargetComparator.isMaskingEnabled();
        super.setEnabled(enabled && licensed);
        setToolTipText(licensed ? "Choose the fields to mask in the imported documents"
                : "Data masking is only available in the Ultimate Edition");
        if (SwtUtils.isShowing(section)) {
            section.layout(true, true);
        }
    }
}
