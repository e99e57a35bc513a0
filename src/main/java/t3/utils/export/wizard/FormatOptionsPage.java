/*
 * Format options page of QueryExportWizard, reached from the source settings page for tree items.
 * Going back leads to the wizard's starting page, and going forward leads to the output page only
 * for tabular formats.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.wizard.IWizardPage;

import t3.utils.export.options.ExportFormat;
import t3.utils.export.ui.wizard.pages.FormatBasePage;

class FormatOptionsPage extends FormatBasePage {

    final QueryExportWizard wizard;


    FormatOptionsPage(QueryExportWizard wizard, ExportWizardState state, ExportFormat exportFormat) {
        super(state, exportFormat);
        this.wizard = wizard;
    }


    @Override
    public IWizardPage getNextPage() {
        // EXCEL, CSV and SQL continue to optionsPage, and other formats end the wizard here. A
        // null format throws, because switch does not accept a null enum.
        switch (this.wizard.state.exportFormat) {
            case EXCEL:
            case CSV:
            case SQL:
                return this.wizard.optionsPage;
        }
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return this.wizard.getStartingPage();
    }
}
