/*
 * Shows one radio button per export format, each followed by an indented, wrapping description,
 * and keeps the chosen format in the shared wizard state. Choosing a radio writes the format to
 * the state and saves its name in the ExportWizard preferences node. It then updates the page's
 * completeness and the container's buttons. refresh re-syncs the radios from the state when
 * another page has changed the format. Subclasses call createFormatChoice inside their own
 * layouts.
 */
package t3.utils.export.ui.wizard.pages;

import java.util.EnumMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.wizard.ExportWizardState;
import t3.utils.gui.wizard.BasePage;
import t3.utils.prefs.PreferencesStore;

/**
 * The export format page: one choice per format with its description; formats that aren't
 * licensed are shown but can't be chosen. The choice is remembered for the next export.
 */
public class FormatBasePage extends BasePage {

    /**
     * Shared with the wizard's other pages; this page reads and writes its exportFormat.
     */
    protected final ExportWizardState state;
    /**
     * Filled by createFormatChoice so that refresh can reach every radio; the EnumMap iterates in
     * enum declaration order.
     */
    private final Map<ExportFormat, Button> buttons = new EnumMap<>(ExportFormat.class);

    public FormatBasePage(ExportWizardState state) {
        // Passes the state's own format back in, so the state's value stays as it is.
        this(state, state.exportFormat);
    }

    public FormatBasePage(ExportWizardState state, ExportFormat format) {
        super("exportFormat");
        this.state = state;
        // A null format leaves the state's current format untouched instead of clearing it.
        if (format != null) {
            state.exportFormat = format;
        }
        setTitle("Export format");
        setDescription("Choose the format of the export.");
    }

    @Override
    protected void buildContent(Composite parent) {
        createFormatChoice(parent);
    }

    /** Adds the format radios to the parent. */
    protected void createFormatChoice(Composite parent) {
        for (ExportFormat format : ExportFormat.values()) {
            // With the ROBO flag on, only MONGODUMP gets a radio and description; every other
            // format is left out entirely.
            if (FeatureFlag.ROBO.isEnabled() && format != ExportFormat.MONGODUMP) {
                continue;
            }
            Button button = new Button(parent, SWT.RADIO);
            button.setText(format.getDescriptionTitle());
            // A format with no app feature is always licensed; otherwise AppRuntime must report
            // the feature. An unlicensed radio stays visible but can't be clicked.
            boolean licensed = format.getAppFeature() == null || AppRuntime.hasFeature(format.getAppFeature());
            button.setEnabled(licensed);
            button.setSelection(format == state.exportFormat);
            // SWT also fires Selection on the radio that loses its selection, so only the newly
            // selected radio acts.
            button.addListener(SWT.Selection, e -> {
                if (button.getSelection()) {
                    select(format);
                }
            });
            buttons.put(format, button);
            Label description = new Label(parent, SWT.WRAP);
            description.setText(format.getDescriptionExtra());
            GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
            data.horizontalIndent = 20;
            data.widthHint = 520;
            description.setLayoutData(data);
        }
    }

    private void select(ExportFormat format) {
        state.exportFormat = format;
        PreferencesStore.getInstance().getNode("ExportWizard").setProperty("lastSelectedExportFormat", format.name());
        setPageComplete(isComplete());
        // Skips the button update while the page isn't hosted or no page is current yet.
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }

    @Override
    public void refresh() {
        // Skips radios that are already disposed, because calling setSelection on a disposed SWT
        // widget throws.
        buttons.forEach((format, button) -> {
            if (!button.isDisposed()) {
                button.setSelection(format == state.exportFormat);
            }
        });
    }

    @Override
    public boolean isComplete() {
        // Any format counts, including one chosen before this page was shown.
        return state.exportFormat != null;
    }
}
