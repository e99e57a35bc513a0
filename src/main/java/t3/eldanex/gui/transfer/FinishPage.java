/*
 * Last page of its branch: its content comes from ScanPage with the given options and copy flags.
 * It offers no next page and always leads back to the owner's scanPage, whatever the mode.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.wizard.ScanPage;

class FinishPage extends ScanPage {
    // ====================================================
    // Members
    // ====================================================
    final TransferWizard owner;

    // ====================================================
    // Construction and lifecycle
    // ====================================================
    FinishPage(final TransferWizard owner, PageOptions options,
               final boolean copyDescription, final boolean copyDefaultSort, final boolean copyFieldDescriptions) {
        super(options, copyDescription, copyDefaultSort, copyFieldDescriptions);
        this.owner = owner;

    }

    // ====================================================
    // Methods
    // ====================================================
    @Override
    public IWizardPage getNextPage() {
        // In JFace a null next page means the wizard cannot advance past this page.
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return owner.scanPage;
    }

}
