/*
 * Tool item whose enabled state is gated by the license: unless either license check reports the
 * ultimate tier, it stays disabled whatever the caller asks, and the dialog's status label
 * explains why. Otherwise enabling refreshes the dialog's masking view and disabling reports that
 * no fields are masked.
 */
package t3.utils.export.importer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.common.license.DisplayInfoProvider;
import app.utils.AppRuntime;
import t3.utils.swt.SwtUtils;

class DataMaskingToolItem extends ToolItem {

    final Composite composite;
    final ImportDialog editor;

    DataMaskingToolItem(ImportDialog editor, ToolBar toolBar, int style, Composite composite) {
        super(toolBar, style);
        this.editor = editor;
        this.composite = composite;
    }

    /**
     * Overriding this skips SWT's check, which otherwise throws when a widget class such as
     * ToolItem is extended.
     */
    protected void checkSubclass() {}

    @Override
    public void setEnabled(boolean enabled) {
        DisplayInfoProvider licenseSnapshot = AppRuntime.getLicenseSnapshot();
        if (!AppRuntime.getLicenseInfo().hasUltimateLicense() && !licenseSnapshot.isUltimateEdition()) {
            super.setEnabled(false);
            editor.statusLabel.setText("This option is currently only supported in the Ultimate Edition of Studio 3T");
        } else {
            super.setEnabled(enabled);
            if (enabled) {
                editor.updateMasking(editor.dataMasking);
            } else {
                editor.statusLabel.setText("There are currently no masked fields");
            }
        }
        // The composite is laid out again only while it is showing.
        if (SwtUtils.isShowing(composite)) {
            composite.layout();
        }
    }
}
