/*
 * Adds a reference to the SQL import tab to the shared importer MaskingToolItem; the toolbar,
 * style and section go unchanged to the inherited constructor.
 */
package t3.utils.export.sqlimport;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The "Open field masking editor" item of the SQL import: enabled only where data masking is
 * licensed.
 */
class MaskingToolItem extends t3.utils.export.importer.MaskingToolItem {

    final SqlImportTab tab;

    MaskingToolItem(SqlImportTab tab, ToolBar toolBar, int style, Composite section) {
        super(toolBar, style, section);
        this.tab = tab;
    }
}
