/*
 * Wizard page that rebuilds one label per source of the shared ExportWizardState each time refresh
 * runs. The page is complete only while at least one source is selected. buildContent remembers
 * the parent composite and fills it at once, and later refresh calls clear and refill that same
 * composite.
 */
package t3.utils.export.ui.wizard.pages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.export.source.SourceItem;
import t3.utils.export.wizard.ExportWizardState;
import t3.utils.gui.wizard.BasePage;

/**
 * The export options page: lists each source with what will be read from it (all documents, a
 * filtered or a limited part).
 */
public class FinalBasePage extends BasePage {

    protected final ExportWizardState state;
    private Composite list;

    public FinalBasePage(ExportWizardState state) {
        super("exportOptions");
        this.state = state;
        setTitle("Export options");
        setDescription("Check what each source exports.");
    }

    @Override
    protected void buildContent(Composite parent) {
        list = parent;
        refresh();
    }

    @Override
    public void refresh() {
        // Before buildContent, or after disposal, there is nothing to draw into, so refresh does
        // nothing.
        if (list == null || list.isDisposed()) {
            return;
        }
        // Old labels are disposed first, so repeated refreshes replace the list rather than add to
        // it.
        for (var child : list.getChildren()) {
            child.dispose();
        }
        for (Object source : state.sources) {
            Label label = new Label(list, SWT.WRAP);
            label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
            if (source instanceof SourceItem item) {
                // Both flags together take the first case. For example, a source labelled "orders"
                // that is filtered but not limited reads "orders: the documents matching its
                // filter".
                String part = item.isFiltered() && item.isLimited() ? "the filtered and limited documents"
                        : item.isFiltered() ? "the documents matching its filter"
                        : item.isLimited() ? "a limited number of documents" : "all documents";
                label.setText(item.getLabel() + ": " + part);
            } else {
                label.setText(String.valueOf(source));
            }
        }
        if (state.sources.isEmpty()) {
            new Label(list, SWT.NONE).setText("No source is selected.");
        }
        // Laying out the whole subtree is needed because the children were replaced.
        list.layout(true, true);
        // Completion is recomputed on every refresh, so it follows changes to the source list.
        setPageComplete(isComplete());
    }

    @Override
    public boolean isComplete() {
        return !state.sources.isEmpty();
    }
}
