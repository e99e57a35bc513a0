/*
 * Export wizard for one query or tree item whose format, source kind, connection and name are
 * supplied up front. addPages builds four pages over the shared state: source settings, format
 * options, export options and output. Forward navigation goes from source settings to format
 * options for tree items, or to export options otherwise. From either of those, it reaches the
 * output page only for CSV, SQL and EXCEL. canFinish requires exactly one source and picks which
 * page's completeness counts.
 */
package t3.utils.export.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;

import t3.eldanex.gui.schema.PageOptions;
import t3.eldanex.gui.schema.wizard.ScanPage;
import app.utils.connman.Connection;
import t3.utils.export.source.SourceItem;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.options.ExportItemKind;
import t3.utils.export.ui.wizard.pages.FinalBasePage;
import t3.utils.export.ui.wizard.pages.FormatBasePage;
import t3.utils.export.ui.wizard.pages.OutputBasePage;

public class QueryExportWizard extends ExportWizardBase {


    OutputBasePage treeItemPage;
    FormatBasePage sourcePage;
    ScanPage optionsPage;
    FinalBasePage finalPage;

    public QueryExportWizard(ExportItemKind sourceItem, ExportFormat selectedFormat, Connection sourceConnection, String sourceName, PageOptions settings) {
        super();
        this.state.exportFormat = selectedFormat;
        this.state.sourceType = sourceItem;
        this.state.connection = sourceConnection;
        // The same connection is stored as both the target connection and the source connection.
        this.state.sourceConnection = sourceConnection;
        this.state.outputName = sourceName;
        // Only the first and second option are copied into a fresh PageOptions, so the pages work
        // on a separate instance from the caller's. A null settings argument throws here.
        PageOptions options = new PageOptions();
        options.setFirstOption(settings.getFirstOption());
        options.setSecondOption(settings.getSecondOption());
        this.state.settings = options;
    }

    @Override
    public void addPages() {
        this.treeItemPage = new SourceSettingsPage(this, this.state, this.state.exportFormat);
        addPage(this.treeItemPage);
        this.sourcePage = new FormatOptionsPage(this, this.state, this.state.exportFormat);
        addPage(this.sourcePage);
        this.finalPage = new ExportOptionsPage(this, this.state);
        addPage(this.finalPage);
        // Added last; the format options and export options pages reach it only through
        // getNextPage, and only for tabular formats.
        this.optionsPage = new OutputPage(this, this.state.settings, true, true, true);
        addPage(this.optionsPage);
    }

    @Override
    public boolean canFinish() {
        // Tabular formats with a filtered or limited source finish on the options page
        if ((this.state.exportFormat == ExportFormat.CSV || this.state.exportFormat == ExportFormat.SQL || this.state.exportFormat == ExportFormat.EXCEL)
                && !this.state.sources.isEmpty() && (
                getSelectedSource().isFiltered() || getSelectedSource().isLimited())) {
            // Example: a CSV export of one filtered source needs the output page to be complete. A
            // JSON export of one source finishes once format options or export options is
            // complete, and two sources never finish. The isEmpty test keeps getSelectedSource
            // from calling get(0) on an empty list.
            return this.state.sources.size() == 1 && this.optionsPage.isPageComplete();
        }
        return this.state.sources.size() == 1 && (
                this.sourcePage.isPageComplete() || this.finalPage.isPageComplete());
    }

    public Connection getConnection() {
        return this.state.sourceConnection;
    }

    /**
     * On an empty list get(0) throws IndexOutOfBoundsException, and isLimited and isFiltered
     * inherit that behavior.
     */
    public SourceItem getSelectedSource() {
        return (SourceItem) this.state.sources.get(0);
    }

    public PageOptions getSettings() {
        return this.state.settings;
    }

    public boolean isLimited() {
        return getSelectedSource().isLimited();
    }

    public boolean isFiltered() {
        return getSelectedSource().isFiltered();
    }

    @Override
    public String getFinishLabel() {
        // Replaces the base "Configure" label with the standard OK label.
        return IDialogConstants.OK_LABEL;
    }
}
