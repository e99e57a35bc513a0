/*
 * One-page wizard for choosing among sources supplied by the caller, shown without back or next
 * buttons. The given list becomes the shared state's sources, and finishing depends on that page's
 * completeness.
 */
package t3.utils.export.wizard;

import java.util.List;

import t3.utils.export.source.SourceItem;
import t3.utils.export.ui.wizard.pages.SourceBasePage;

public class SourceSelectionWizard extends ExportWizardBase {

    private SourceBasePage sourcePage;

    public SourceSelectionWizard(List sources) {
        state.sources = sources;
        // Single-source mode applies only to exactly one source that reports isSingleTable. An
        // empty list gives false without calling get(0), and a null list throws.
        state.singleSource = sources.size() == 1 && ((SourceItem) sources.get(0)).isSingleTable();
    }

    @Override
    public void addPages() {
        this.sourcePage = new SourceBasePage(this.state);
        addPage(this.sourcePage);
    }

    @Override
    public boolean canFinish() {
        return this.sourcePage.isPageComplete();
    }

    @Override
    public boolean needsPreviousAndNextButtons() {
        return false;
    }
}
