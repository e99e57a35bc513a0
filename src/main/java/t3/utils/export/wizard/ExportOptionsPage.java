/*
 * Export options page of QueryExportWizard. Going back always leads to the source settings page,
 * and going forward leads to the output page only for tabular formats.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.options.ExportFormat;
import t3.utils.export.ui.wizard.pages.FinalBasePage;

class ExportOptionsPage extends FinalBasePage {

    final QueryExportWizard wizard;

    ExportOptionsPage(QueryExportWizard wizard, ExportWizardState state) {
        super(state);
        this.wizard = wizard;
    }

    @Override
    public IWizardPage getNextPage() {
        // CSV, SQL and EXCEL continue to the wizard's optionsPage. Any other format, including a
        // null one, returns null, so this page ends the wizard.
        return this.wizard.state.exportFormat != ExportFormat.CSV &&
                this.wizard.state.exportFormat != ExportFormat.SQL &&
                this.wizard.state.exportFormat != ExportFormat.EXCEL ?
                null : this.wizard.optionsPage;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return this.wizard.treeItemPage;
    }
}
