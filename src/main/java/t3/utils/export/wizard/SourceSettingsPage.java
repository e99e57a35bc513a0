/*
 * First page of QueryExportWizard. It has no previous page; going forward leads to the format
 * options page for tree items or to the export options page for other sources, the same split
 * OutputPage uses when going back.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.options.ExportFormat;
import t3.utils.export.options.ExportItemKind;
import t3.utils.export.ui.wizard.pages.OutputBasePage;

class SourceSettingsPage extends OutputBasePage {

    final QueryExportWizard wizard;

    SourceSettingsPage(QueryExportWizard wizard, ExportWizardState state, ExportFormat exportFormat) {
        super(state, exportFormat);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        // sourceType comes from QueryExportWizard's constructor argument, and calling equals on a
        // null value throws.
        if (this.wizard.state.sourceType.equals(ExportItemKind.CONNECTION_TREE_ITEM)) {
            return this.wizard.sourcePage;
        }
        return this.wizard.finalPage;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return null;
    }
}
