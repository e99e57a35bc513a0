/*
 * Wizard dialog with the program's button handling, opened at least 720 by 620 pixels.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog of the export wizards: the program's wizard dialog with a size that fits the export
 * pages, centred on its window.
 */
public class ExportWizardDialog extends OptionsPanelBase {

    private static final Point INITIAL_SIZE = new Point(720, 620);

    public ExportWizardDialog(Shell parentShell, IWizard wizard) {
        super(parentShell, wizard);
    }

    @Override
    protected Point getInitialSize() {
        Point preferred = super.getInitialSize();
        // Each side keeps the larger of the computed size and the minimum; for example, a computed
        // 600 by 700 opens as 720 by 700.
        return new Point(Math.max(preferred.x, INITIAL_SIZE.x), Math.max(preferred.y, INITIAL_SIZE.y));
    }
}
