package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ai.AiStandIn;
import standin.mongo.MongoStandIn;
import t3.eldanex.gui.chatGPT.aihelper.AiHelperPanel2;
import t3.eldanex.gui.chatGPT.aihelper.ChatInputPanel;
import t3.eldanex.gui.chatGPT.aihelper.GlobalAiHelpComposite;
import t3.eldanex.gui.chatGPT.model.ChatEntry;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.settings.stores.AiPreferences;
import testkit.StandInKit;

/**
 * The global AI helper in the sidebar, opened by its toggle (AiHelperGlobalUtil.toggleAiHelper): a question typed
 * and sent reaches the AI stand-in and its answer is shown; a new conversation starts empty.
 */
class GlobalAiHelperTest {

    private static MongoStandIn server;
    private static AiStandIn ai;
    private static StandInKit.Window w;

    @BeforeAll
    static void start() throws Exception {
        StandInKit.tempHome();
        server = MongoStandIn.start();
        ai = AiStandIn.start(0);
        AiPreferences prefs = AiPreferences.getInstance();
        prefs.setAiHelperEnabled(true);
        prefs.setSelectedProvider(ProviderType.AZUREAI);
        AzureProviderConfig azure = new AzureProviderConfig();
        azure.setEndpoint(ai.getEndpoint());
        azure.setDeploymentName("chat");
        azure.setApiKey("secret-key");
        prefs.setAzureConfig(azure);
        w = new StandInKit.Window(server);
    }

    @AfterAll
    static void stop() {
        w.close();
        ai.close();
        server.close();
    }

    @Test
    void questionIsAnsweredAndANewConversationStartsEmpty() {
        AiHelperGlobalUtil.toggleAiHelper(w.window, "test");
        StandInKit.pump();
        assertTrue(AiHelperGlobalUtil.isAiHelperOpen(w.window), "the AI helper pane did not open");
        GlobalAiHelpComposite helper = StandInKit.find(w.shell, GlobalAiHelpComposite.class, h -> true);
        assertNotNull(helper);
        ChatInputPanel input = StandInKit.find(helper, ChatInputPanel.class, p -> true);
        AiHelperPanel2 messages = StandInKit.find(helper, AiHelperPanel2.class, p -> true);

        input.getTextControl().setText("Which collections has the database?");
        StandInKit.pump();
        StandInKit.press(input, "Send");
        // the question (the user's entry), then the stand-in's answer
        assertTrue(StandInKit.waitFor(() -> messages.getMessages().size() >= 2
                && !messages.getMessages().get(messages.getMessages().size() - 1).isCode()
                && messages.getMessages().get(messages.getMessages().size() - 1).getText().contains("```"), 15_000),
                () -> messages.getMessages().stream().map(ChatEntry::getText).toList().toString());
        assertTrue(ai.getLastRequest().contains("Which collections has the database?"));

        helper.requestNewConversation();
        StandInKit.pump();
        List<ChatEntry> shown = messages.getMessages();
        assertTrue(shown.isEmpty(), shown.stream().map(ChatEntry::getText).toList().toString());
    }
}
