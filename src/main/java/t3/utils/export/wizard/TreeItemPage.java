/*
 * First page of ConnectionExportWizard. It has no previous page, and it leads to the format
 * selection page for tree items or to the final page for every other kind.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.options.ExportItemKind;
import t3.utils.export.ui.wizard.pages.OutputBasePage;

class TreeItemPage extends OutputBasePage {

    final ConnectionExportWizard wizard;

    public TreeItemPage(ConnectionExportWizard wizard) {
        super(wizard.state);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        // Every kind other than CONNECTION_TREE_ITEM goes to finalPage, not only the two query
        // kinds that ExportTargetPage handles.
        if (this.wizard.state.sourceType.equals(ExportItemKind.CONNECTION_TREE_ITEM)) {
            return this.wizard.formatPage;
        }
        return this.wizard.finalPage;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
}
