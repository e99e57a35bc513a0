/*
 * Last page of ConnectionExportWizard, where the export target is chosen. It has no next page, and
 * its back link depends on the source kind held in the shared state.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.ui.wizard.pages.SourceBasePage;

class ExportTargetPage extends SourceBasePage {

    final ConnectionExportWizard wizard;


    public ExportTargetPage(ConnectionExportWizard wizard) {
        super(wizard.state);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Tree items go back to the format page and query sources go back to the final page; any
        // other kind yields null. A null sourceType throws, because switch does not accept a null
        // enum.
        switch (this.wizard.state.sourceType) {
            case CONNECTION_TREE_ITEM:
                return this.wizard.formatPage;
            case AGGREGATE_QUERY:
            case FIND_QUERY:
                return this.wizard.finalPage;
        }
        return null;
    }
}
