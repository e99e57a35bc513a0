/*
 * Tool item that stays disabled unless either license check reports the ultimate tier; in that
 * case it ignores the requested state and, while the toolbar is showing, sets an explanatory
 * tooltip. Otherwise it takes the requested state.
 */
package t3.utils.export.importer;

import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.license.DisplayInfoProvider;
import app.utils.AppRuntime;
import t3.utils.swt.SwtUtils;

class LicensedToolItem extends ToolItem {

    final JsonImportTab2 owner;
    final ToolBar toolBar;

    LicensedToolItem(JsonImportTab2 owner, ToolBar toolBar, int style, ToolBar toolBar1) {
        super(toolBar, style);
        this.owner = owner;
        this.toolBar = toolBar1;
    }

    /**
     * Overriding this lets ToolItem be extended without SWT's subclassing error.
     */
    protected void checkSubclass() {}

    // Only available in the Ultimate Edition
    @Override
    public void setEnabled(boolean enabled) {
        DisplayInfoProvider licenseSnapshot = AppRuntime.getLicenseSnapshot();
        if (!AppRuntime.getLicenseInfo().hasUltimateLicense() && !licenseSnapshot.isUltimateEdition()) {
            super.setEnabled(false);
            if (SwtUtils.isShowing(toolBar)) {
                this.setToolTipText("This option is currently only supported in the Ultimate Edition of Studio 3T");
            }
        } else {
            super.setEnabled(enabled);
        }
        // The toolbar is laid out again only while it is showing, after any state or tooltip
        // change.
        if (SwtUtils.isShowing(toolBar)) {
            toolBar.layout();
        }
    }
}
