/*
 * Hosts an AI connections panel on a preferences page and, on save, copies the panel's current
 * values into the AppSettings singleton and the AiPreferences store. createControl must run before
 * save or refreshLayout, because both read the connectionsPanel field it assigns. Each provider's
 * settings are saved as a fresh config object built only from the panel's fields.
 */
package t3.utils.gui.auth.prefs;

import org.eclipse.swt.widgets.Composite;

import t3.utils.connman.ai.AiConnectionsPanel;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;
import t3.utils.settings.stores.AiPreferences;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class AiHelperPage extends BasePage {
   private AiConnectionsPanel connectionsPanel;

   public AiHelperPage(Composite parent) {
      super(parent);
   }

   @Override
   protected void createControl(Composite parent) {
      this.pageControl = new Composite(parent, 0);
      this.pageControl.setLayout(GridLayoutBuilder.create()
            .margins(25, 0)
            .spacing(-1, 10).build());
      this.pageControl.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      // The panel is parented to pageControl, so it is laid out by the grid layout configured just
      // above.
      this.connectionsPanel = new AiConnectionsPanel(this.pageControl, this);
   }

   @Override
   public void save() {
      // The enabled flag, selected provider and provider configs are written to both stores, while
      // the sharing option and model name go only to AiPreferences.
      AppSettings.getInstance().setAiHelperEnabled(this.connectionsPanel.isAiHelperEnabled());
      AiPreferences prefs = AiPreferences.getInstance();
      prefs.setAiHelperEnabled(this.connectionsPanel.isAiHelperEnabled());
      prefs.setSharingOption(this.connectionsPanel.getSharingOption());
      AppSettings.getInstance().setSelectedProvider(this.connectionsPanel.getSelectedProvider());
      prefs.setSelectedProvider(this.connectionsPanel.getSelectedProvider());
      prefs.setModelName(this.connectionsPanel.getModelName());
      ProviderConfig openAiConfig = new ProviderConfig();
      openAiConfig.setApiKey(this.connectionsPanel.getApiKey(ProviderType.OPENAI));
      AppSettings.getInstance().setOpenAiConfig(openAiConfig);
      prefs.setOpenAiConfig(openAiConfig);
      ProviderConfig claudeAiConfig = new ProviderConfig();
      claudeAiConfig.setApiKey(this.connectionsPanel.getApiKey(ProviderType.CLAUDEAI));
      prefs.setClaudeAiConfig(claudeAiConfig);
      // Azure needs an endpoint and a deployment name as well as the key, so it uses the richer
      // config type.
      AzureProviderConfig azureConfig = new AzureProviderConfig();
      azureConfig.setApiKey(this.connectionsPanel.getApiKey(ProviderType.AZUREAI));
      azureConfig.setEndpoint(this.connectionsPanel.getAzureEndpoint());
      azureConfig.setDeploymentName(this.connectionsPanel.getAzureDeployment());
      AppSettings.getInstance().setAzureConfig(azureConfig);
      prefs.setAzureConfig(azureConfig);
   }

   @Override
   protected void loadSettings() {
   }

   @Override
   public void refresh() {
      this.loadSettings();
   }

   /**
    * Controls are refreshed before layout(true, true), which in SWT flushes cached sizes and lays
    * out every descendant, so the new layout measures the updated controls.
    */
   public void refreshLayout() {
      this.connectionsPanel.refreshControls();
      this.connectionsPanel.layout(true, true);
   }
}
