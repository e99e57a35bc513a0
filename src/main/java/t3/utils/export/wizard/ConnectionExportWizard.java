/*
 * Builds the export wizard for connection tree items from four pages; each page keeps a reference
 * to this wizard and navigates through its package-visible fields. The target page is always
 * created but is added only when FeatureFlag.ROBO is off. In ROBO mode getTargetPageOrNull hides
 * the target page, and canFinish checks for a non-empty tree selection instead of the target
 * page's completeness.
 */
package t3.utils.export.wizard;

import java.util.List;

import app.utils.FeatureFlag;
import t3.utils.export.ui.wizard.pages.FinalBasePage;
import t3.utils.export.ui.wizard.pages.FormatBasePage;
import t3.utils.export.ui.wizard.pages.OutputBasePage;
import t3.utils.export.ui.wizard.pages.SourceBasePage;

public class ConnectionExportWizard extends ExportWizardBase {

    OutputBasePage treeItemPage;
    FormatBasePage formatPage;
    private SourceBasePage targetPage;
    FinalBasePage finalPage;

    @Override
    public void addPages() {
        this.treeItemPage = new TreeItemPage(this);
        addPage(this.treeItemPage);
        this.formatPage = new FormatSelectionPage(this);
        addPage(this.formatPage);
        this.targetPage = new ExportTargetPage(this);
        if (!FeatureFlag.ROBO.isEnabled()) {
            addPage(this.targetPage);
        }
        this.finalPage = new FinalPage(this);
        addPage(this.finalPage);
    }

    @Override
    public boolean canFinish() {
        if (FeatureFlag.ROBO.isEnabled()) {
            return !this.treeItemPage.isSelectionEmpty();
        }
        return this.targetPage.isPageComplete();
    }

    public List getSources() {
        return this.state.sources;
    }

    /**
     * FinalPage and FormatSelectionPage use this as their next page, so a null return makes them
     * the last page in ROBO mode.
     */
    final SourceBasePage getTargetPageOrNull() {
        if (FeatureFlag.ROBO.isEnabled()) {
            return null;
        }
        return this.targetPage;
    }
}
