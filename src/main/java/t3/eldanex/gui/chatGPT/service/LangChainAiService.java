/*
 * Adds request tracking to AiService: each sent future is registered under the owner id, so
 * RequestRegistry.cancelRequests for that id cancels it.
 */
package t3.eldanex.gui.chatGPT.service;

import java.util.concurrent.CompletableFuture;

import t3.utils.settings.stores.AiPreferences;

/**
 * The AI service for AI Helper Plus: answers may stream in, and each request is registered under the owning
 * panel's id so that closing or clearing the panel cancels it.
 */
public class LangChainAiService extends AiService {
    /**
     * The panel id that requests are filed under; many requests can share it.
     */
    private final String ownerId;

    public LangChainAiService(AiPreferences settings, String ownerId) {
        super(settings);
        this.ownerId = ownerId;
    }

    @Override
    protected void registerRequest(CompletableFuture<?> request) {
        RequestRegistry.register(ownerId, request);
    }
}
