/*
 * Keeps every AiService default: requests are not tracked, and answers stream only if setStreaming
 * turns it on.
 */
package t3.eldanex.gui.chatGPT.service;

import t3.utils.settings.stores.AiPreferences;

/**
 * The AI service as the in-tab helper used it first: one answer per request, not streamed.
 */
public class AzureAiService extends AiService {

    public AzureAiService(AiPreferences settings) {
        super(settings);
    }
}
