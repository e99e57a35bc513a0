/*
 * Extends the format page with a summary label above the format radios, so the wizard's last page
 * shows the chosen sources and still lets the format change. refresh updates both the radios and
 * the summary text. The text comes from an ExportWizardBase wizard when the page belongs to one;
 * otherwise it is a count of the sources.
 */
package t3.utils.export.ui.wizard.pages;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.export.wizard.ExportWizardBase;
import t3.utils.export.wizard.ExportWizardState;

/**
 * The last page of an export wizard: what will be exported (the sources) and in which format,
 * which can still be changed here. Finishing opens the export.
 */
public class SourceBasePage extends FormatBasePage {

    private Label summary;

    public SourceBasePage(ExportWizardState state) {
        super(state);
        setTitle("Export");
        setDescription("Check the sources and choose the format of the export.");
    }

    @Override
    protected void buildContent(Composite parent) {
        // Created before the radios so that it sits above them in the parent's layout.
        summary = new Label(parent, SWT.WRAP);
        summary.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label format = new Label(parent, SWT.NONE);
        format.setText("Format:");
        createFormatChoice(parent);
        // Fills the summary and sets the radios from the state as soon as the controls exist.
        refresh();
    }

    @Override
    public void refresh() {
        super.refresh();
        // refresh can run before buildContent or after disposal; in both cases only the radios and
        // completeness are updated.
        if (summary != null && !summary.isDisposed()) {
            StyledString text = getWizard() instanceof ExportWizardBase wizard ? wizard.getSourceSummary()
                    : new StyledString(state.sources.size() + " source(s)");
            summary.setText(text.getString());
            // Lays the parent out again because a longer or shorter summary can change the label's
            // height.
            summary.getParent().layout(true);
        }
        setPageComplete(isComplete());
    }

    @Override
    public boolean isComplete() {
        // Needs both at least one source and a format, whereas the parent page checks only the
        // format.
        return !state.sources.isEmpty() && state.exportFormat != null;
    }
}
