/*
 * Format selection page of ConnectionExportWizard, reached from the tree item page for tree items.
 * Going forward leads to the target page, or to no page under ROBO; going back leads to the
 * wizard's starting page.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.ui.wizard.pages.FormatBasePage;

class FormatSelectionPage extends FormatBasePage {

    final ConnectionExportWizard wizard;


    public FormatSelectionPage(ConnectionExportWizard wizard) {
        super(wizard.state);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return this.wizard.getTargetPageOrNull();
    }

    @Override
    public IWizardPage getPreviousPage() {
        return this.wizard.getStartingPage();
    }
}
