/*
 * Maps each dialog image choice to an SWT system icon constant. getImage asks the default display
 * for that icon and returns null for NONE; the image is owned by the display, so callers must not
 * dispose it.
 */
package t3.utils.gui.modal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import t3.utils.gui.wizard.PanelConfig;

/**
 * The standard images a modal dialog can show beside its title.
 */
public enum DialogImage implements PanelConfig {
    NONE(SWT.NONE),
    INFO(SWT.ICON_INFORMATION),
    WARNING(SWT.ICON_WARNING),
    ERROR(SWT.ICON_ERROR),
    QUESTION(SWT.ICON_QUESTION);

    private final int systemImage;

    DialogImage(int systemImage) {
        this.systemImage = systemImage;
    }

    @Override
    public Image getImage() {
        return systemImage == SWT.NONE ? null : Display.getDefault().getSystemImage(systemImage);
    }
}
