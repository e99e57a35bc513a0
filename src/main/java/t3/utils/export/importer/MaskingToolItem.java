/*
 * A toolbar item whose enabled state also depends on the masking licence check, and whose tooltip
 * explains why it is disabled; every enable change re-lays out its section when that section is on
 * screen.
 */
package t3.utils.export.importer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import task.model.TargetComparator;
import t3.utils.swt.SwtUtils;

/**
 * The "Open field masking editor" item of the collection import tab (and, through its subclass, of
 * the SQL import): enabled only where data masking is licensed.
 */
public class MaskingToolItem extends ToolItem {

    final CollectionImportTab tab;
    final Composite section;

    MaskingToolItem(CollectionImportTab tab, ToolBar toolBar, int style, Composite section) {
        super(toolBar, style);
        this.tab = tab;
        this.section = section;
    }

    protected MaskingToolItem(ToolBar toolBar, int style, Composite section) {
        // The subclass constructor passes no tab, so tab stays null for it.
        this(null, toolBar, style, section);
    }

    /**
     * Left empty so ToolItem can be subclassed; SWT's default check rejects subclasses with an
     * exception.
     */
    @Override
    protected void checkSubclass() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The check runs on every call, so setEnabled(true) still leaves the item disabled when
        // masking is not licensed.
        boolean licensed = TargetComparator.isMaskingEnabled();
        super.setEnabled(enabled && licensed);
        setToolTipText(licensed ? "Choose the fields to mask in the imported documents"
                : "Data masking is only available in the Ultimate Edition");
        // Re-lays out the section and all its descendants, but only while it is showing, so hidden
        // sections skip the layout work.
        if (SwtUtils.isShowing(section)) {
            section.layout(true, true);
        }
    }
}
