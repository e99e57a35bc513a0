/*
 * Builds the AI helper settings form, fills it from the stored AiPreferences and hands back what
 * was entered through getters that the preferences page reads when saving. The combo's items, the
 * per-provider rows and the sharing radio buttons are all made in enum order, so a combo or array
 * index equals the enum ordinal; refreshControls and the getters rely on this. refreshControls
 * fills the controls. Then showProviderRow keeps only the chosen service's row in the layout, and
 * updateEnablement disables every field unless the feature is licensed and switched on.
 */
package t3.utils.connman.ai;

import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.settings.stores.AiPreferences.SharingOption;

/**
 * The AI helper's settings: switched on or off, the AI service and its API key (for Azure also
 * endpoint and deployment), the model and what may be shared with the service. Shown on the AI
 * Helper preferences page, which saves what is entered here.
 */
public class AiConnectionsPanel extends Composite {

    private final Button enabledButton;
    private final Combo providerCombo;
    /**
     * Every provider has its own password field, so each service's key stays in its field while
     * the user switches between services.
     */
    private final Map<ProviderType, Text> apiKeyTexts = new EnumMap<>(ProviderType.class);
    /**
     * The row that holds each provider's key field; only the selected provider's row is visible
     * and part of the layout.
     */
    private final Map<ProviderType, Composite> providerRows = new EnumMap<>(ProviderType.class);
    private final Text modelText;
    private final Text azureEndpointText;
    private final Text azureDeploymentText;
    private final Button[] sharingButtons = new Button[SharingOption.values().length];
    private final Label unavailableLabel;

    public AiConnectionsPanel(Composite parent, BasePage page) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        // Spans both columns; refreshControls hides it and removes it from the layout when the
        // feature is licensed.
        unavailableLabel = new Label(this, SWT.WRAP);
        unavailableLabel.setText("The AI helper is not part of your license.");
        unavailableLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

        enabledButton = new Button(this, SWT.CHECK);
        enabledButton.setText("Enable the AI helper");
        enabledButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        // Toggling the checkbox enables or disables every other field at once.
        enabledButton.addListener(SWT.Selection, e -> updateEnablement());
        page.addSearchable(() -> new Pair<>(enabledButton.getText(), enabledButton));

        label(page, "AI service:");
        // Items are added in ProviderType order, so selection index 2 is ProviderType.values()[2],
        // AZUREAI.
        providerCombo = new Combo(this, SWT.READ_ONLY);
        for (ProviderType type : ProviderType.values()) {
            providerCombo.add(type.getDisplayName());
        }
        providerCombo.addListener(SWT.Selection, e -> showProviderRow());

        Composite rows = new Composite(this, SWT.NONE);
        GridLayout rowsLayout = new GridLayout(1, false);
        rowsLayout.marginWidth = 0;
        rows.setLayout(rowsLayout);
        rows.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        // Each row is its own two-column grid inside a one-column container, so excluding a row
        // collapses it without disturbing the outer grid.
        for (ProviderType type : ProviderType.values()) {
            Composite row = new Composite(rows, SWT.NONE);
            GridLayout rowLayout = new GridLayout(2, false);
            rowLayout.marginWidth = 0;
            row.setLayout(rowLayout);
            row.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            new Label(row, SWT.NONE).setText(type.getDisplayName() + " API key:");
            Text key = new Text(row, SWT.BORDER | SWT.PASSWORD);
            key.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            apiKeyTexts.put(type, key);
            providerRows.put(type, row);
        }
        // Only the Azure row gets the endpoint and deployment fields, so they show just while
        // Azure OpenAI is chosen.
        Composite azureRow = providerRows.get(ProviderType.AZUREAI);
        new Label(azureRow, SWT.NONE).setText("Endpoint:");
        azureEndpointText = new Text(azureRow, SWT.BORDER);
        azureEndpointText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        azureEndpointText.setMessage("https://<resource>.openai.azure.com");
        new Label(azureRow, SWT.NONE).setText("Deployment:");
        azureDeploymentText = new Text(azureRow, SWT.BORDER);
        azureDeploymentText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        label(page, "Model:");
        modelText = new Text(this, SWT.BORDER);
        modelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        modelText.setMessage("the service's default model");

        Label sharingLabel = new Label(this, SWT.NONE);
        sharingLabel.setText("Share with the AI service:");
        sharingLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        for (SharingOption option : SharingOption.values()) {
            Button radio = new Button(this, SWT.RADIO);
            radio.setText(option.getLabel());
            radio.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            // Stored by ordinal so that refreshControls and getSharingOption can find the button
            // for an option.
            sharingButtons[option.ordinal()] = radio;
            page.addSearchable(() -> new Pair<>(option.getLabel(), radio));
        }
        // Loads the stored settings into the freshly built controls.
        refreshControls();
    }

    private void label(BasePage page, String text) {
        // The label is created inside the supplier handed to the page, which pairs the text with
        // that label for the page's search.
        page.addSearchable(() -> {
            Label label = new Label(this, SWT.NONE);
            label.setText(text);
            return new Pair<>(text, label);
        });
    }

    /** Shows the stored settings and what the licence allows. */
    public void refreshControls() {
        AiPreferences prefs = AiPreferences.getInstance();
        enabledButton.setSelection(prefs.isAiHelperEnabled());
        // Relies on the combo index being equal to the provider's ordinal.
        providerCombo.select(prefs.getSelectedProvider().ordinal());
        for (ProviderType type : ProviderType.values()) {
            // A key that can't be decrypted comes back as "" and so shows as an empty field.
            apiKeyTexts.get(type).setText(prefs.getConfig(type).getApiKey());
        }
        AzureProviderConfig azure = prefs.getAzureConfig();
        azureEndpointText.setText(azure.getEndpoint());
        azureDeploymentText.setText(azure.getDeploymentName());
        modelText.setText(prefs.getModelName());
        for (SharingOption option : SharingOption.values()) {
            sharingButtons[option.ordinal()].setSelection(option == prefs.getSharingOption());
        }
        // When licensed, the warning is both hidden and excluded from the layout, so it leaves no
        // empty gap.
        boolean licensed = AppRuntime.canUseFeature(Feature.AI_HELPER);
        unavailableLabel.setVisible(!licensed);
        ((GridData) unavailableLabel.getLayoutData()).exclude = licensed;
        // Licensing is applied to the checkbox before updateEnablement, which reads the checkbox's
        // enabled state; without a licence every field stays disabled even if the stored setting
        // is on.
        enabledButton.setEnabled(licensed);
        showProviderRow();
        updateEnablement();
    }

    private void showProviderRow() {
        ProviderType selected = getSelectedProvider();
        providerRows.forEach((type, row) -> {
            row.setVisible(type == selected);
            ((GridData) row.getLayoutData()).exclude = type != selected;
        });
        // Lays out again, children included, because a change to exclude takes effect only on the
        // next layout.
        layout(true, true);
    }

    private void updateEnablement() {
        // Fields are editable only when the checkbox is both enabled (licensed) and checked.
        boolean enabled = enabledButton.getEnabled() && enabledButton.getSelection();
        providerCombo.setEnabled(enabled);
        apiKeyTexts.values().forEach(text -> text.setEnabled(enabled));
        azureEndpointText.setEnabled(enabled);
        azureDeploymentText.setEnabled(enabled);
        modelText.setEnabled(enabled);
        for (Button button : sharingButtons) {
            button.setEnabled(enabled);
        }
    }

    public boolean isAiHelperEnabled() {
        // Reports the checkbox alone; it can be checked while disabled for lack of a licence.
        return enabledButton.getSelection();
    }

    public SharingOption getSharingOption() {
        for (SharingOption option : SharingOption.values()) {
            if (sharingButtons[option.ordinal()].getSelection()) {
                return option;
            }
        }
        // Falls back to SCHEMA when no radio button is selected.
        return SharingOption.SCHEMA;
    }

    public ProviderType getSelectedProvider() {
        int index = providerCombo.getSelectionIndex();
        // getSelectionIndex gives -1 when nothing is selected, which is read as OpenAI; otherwise
        // the index is the ordinal, e.g. 1 gives CLAUDEAI.
        return index < 0 ? ProviderType.OPENAI : ProviderType.values()[index];
    }

    public String getModelName() {
        return modelText.getText().trim();
    }

    public String getApiKey(ProviderType type) {
        return apiKeyTexts.get(type).getText().trim();
    }

    public String getAzureEndpoint() {
        return azureEndpointText.getText().trim();
    }

    public String getAzureDeployment() {
        return azureDeploymentText.getText().trim();
    }
}
