/*
 * Page of ConnectionExportWizard that TreeItemPage leads to for non-tree sources. It moves on to
 * the target page, or ends the wizard when ROBO makes getTargetPageOrNull return null.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.ui.wizard.pages.FinalBasePage;

class FinalPage extends FinalBasePage {

    final ConnectionExportWizard wizard;

    public FinalPage(ConnectionExportWizard wizard) {
        super(wizard.state);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return this.wizard.getTargetPageOrNull();
    }

    @Override
    public IWizardPage getPreviousPage() {
        return this.wizard.treeItemPage;
    }
}
