/*
 * Last page of QueryExportWizard: a ScanPage fed the wizard's copied PageOptions. It has no next
 * page, and its back link depends on the source kind.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.wizard.ScanPage;
import t3.utils.export.options.ExportItemKind;

class OutputPage extends ScanPage {

    final QueryExportWizard wizard;


    OutputPage(QueryExportWizard wizard, PageOptions settings, boolean needsNewDb, boolean needsNewCollection, boolean newCollectionIsOperation) {
        super(settings, needsNewDb, needsNewCollection, newCollectionIsOperation);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Mirrors SourceSettingsPage.getNextPage, so going back retraces whichever path led
        // forward: the format options page for tree items, otherwise the export options page.
        if (this.wizard.state.sourceType.equals(ExportItemKind.CONNECTION_TREE_ITEM)) {
            return this.wizard.sourcePage;
        }
        return this.wizard.finalPage;
    }
}
