/*
 * First wizard page, with no previous page. Its next page depends on the context's mode: the
 * source page for CHANGE_SOURCE, the lookup page otherwise.
 */
package t3.eldanex.gui.transfer;

import org.eclipse.jface.wizard.IWizardPage;

class StartPage extends TransferPage  {

    final TransferWizard owner;

    StartPage(TransferWizard owner, TransferContext model) {
        super(model);
        this.owner = owner;
    }

    @Override
    public IWizardPage getNextPage() {
        if (this.owner.model.getMode() == TransferMode.CHANGE_SOURCE) {
            return this.owner.sourcePage;
        } else {
            return this.owner.lookupPage;
        }
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
}
