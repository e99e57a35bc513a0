/*
 * Checks the AI helper panel and the AiHelperPage preferences against a local AiStandIn server.
 * With the helper enabled, Azure OpenAI chosen and an empty Azure config, a new panel must show
 * the Add API Key link with its prompt. The page fields are then filled and saved, after which
 * AiService must be available and carry the question to the server.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.StandInWindow;
import standin.ai.AiStandIn;
import t3.eldanex.gui.chatGPT.service.AiService;
import t3.eldanex.gui.chatGPT.model.RequestBuilder;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.gui.auth.prefs.AiHelperPage;
import t3.utils.settings.stores.AiPreferences;

/**
 * The AI provider settings: without an API key the helper offers the code's "Add API Key" link; the AiHelperPage of
 * Preferences sets the provider (Azure OpenAI), endpoint, deployment and key, after which the helper's service reaches
 * the AI stand-in.
 */
class AiSettingsPageTest {

    @BeforeAll
    static void home() throws Exception {
        // Preferences are written under a temporary home for this class.
        StandInWindow.useTempHome();
    }

    @Test
    void missingKeyShowsLinkAndPreferencesPointTheHelperAtTheService() throws Exception {
        AiPreferences prefs = AiPreferences.getInstance();
        prefs.setAiHelperEnabled(true);
        prefs.setSelectedProvider(ProviderType.AZUREAI);
        // An empty AzureProviderConfig leaves no key, which is the case the panel answers with the
        // link.
        prefs.setAzureConfig(new AzureProviderConfig());
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        // Port 0 makes the server pick a free port, read back through getEndpoint; the try closes
        // the server and finally disposes the shell.
        try (AiStandIn ai = AiStandIn.start(0)) {
            AiHelperPanel2 panel = new AiHelperPanel2(shell, () -> { }, text -> { }, this);
            shell.layout(true, true);
            Link link = StandInWindow.find(panel, Link.class, l -> l.getText().equals("<a>Add API Key</a>"));
            assertNotNull(link);
            // The link's parent must actually be visible, not merely built.
            assertTrue(link.getParent().getVisible(), "the API key prompt is not shown");
            assertNotNull(StandInWindow.find(link.getParent(), Label.class, l -> l.getText().contains("Add your Azure OpenAI API key")));
            panel.dispose();

            AiHelperPage page = new AiHelperPage(shell);
            Composite control = (Composite) page.getControl();
            StandInWindow.find(control, Button.class, b -> b.getText().equals("Enable the AI helper")).setSelection(true);
            Combo provider = StandInWindow.find(control, Combo.class, c -> true);
            // The provider is picked by its display name, so the index follows whatever order the
            // combo lists.
            provider.select(provider.indexOf(ProviderType.AZUREAI.getDisplayName()));
            StandInWindow.after(control, "Azure OpenAI API key:", Text.class).setText("secret-key");
            StandInWindow.after(control, "Endpoint:", Text.class).setText(ai.getEndpoint());
            StandInWindow.after(control, "Deployment:", Text.class).setText("query-writer");
            // save writes the fields into AiPreferences; the endpoint read back must be the
            // server's own.
            page.save();

            assertEquals(ai.getEndpoint(), prefs.getEndpoint());
            AiService service = AiService.instance();
            assertTrue(service.isAvailable());
            String answer = service.send(new RequestBuilder().withSystemPrompt("Write a MongoDB find query.")
                    .withQuestion("Which people are there?"));
            // The answer passes if it echoes either the question or the system prompt, and the
            // last request the server saw must contain the question.
            assertTrue(answer.contains("Which people are there?") || answer.contains("find query"), answer);
            assertTrue(ai.getLastRequest().contains("Which people are there?"));
        } finally {
            shell.dispose();
        }
    }
}
