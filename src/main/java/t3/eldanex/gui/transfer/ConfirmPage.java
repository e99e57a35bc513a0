/*
 * Review page whose navigation follows the context's transfer mode. In CHANGE_SOURCE mode it comes
 * after the source page and has no next page; in any other mode it comes after the lookup page and
 * leads to the result page. Its content comes from ScanPage, configured by the options and copy
 * flags passed in.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.wizard.ScanPage;

class ConfirmPage extends ScanPage {

    // ====================================================
    // Members
    // ====================================================
    final TransferWizard owner;

    // ====================================================
    // Construction and lifecycle
    // ====================================================
    ConfirmPage(final TransferWizard owner, PageOptions options,
               final boolean copyDescription, final boolean copyDefaultSort, final boolean copyFieldDescriptions) {
        super(options, copyDescription, copyDefaultSort, copyFieldDescriptions);
        this.owner = owner;

    }

    // ====================================================
    // Methods
    // ====================================================
    @Override
    public IWizardPage getNextPage() {
        if (this.owner.model.getMode() == TransferMode.CHANGE_SOURCE) {
            return null;
        } else {
            // The result page is prepared on every request for the next page, just before it is
            // returned.
            this.owner.resultPage.prepare();
            return this.owner.resultPage;
        }
    }

    @Override
    public IWizardPage getPreviousPage() {
        if (this.owner.model.getMode() == TransferMode.CHANGE_SOURCE) {
            return this.owner.sourcePage;
        } else {
            return this.owner.lookupPage;
        }
    }
}
