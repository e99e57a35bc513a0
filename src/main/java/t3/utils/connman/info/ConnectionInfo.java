/*
 * Immutable record of the AI service to call; hasApiKey treats a null, empty or whitespace-only
 * key as missing, and getProviderName needs a non-null provider.
 */
package t3.utils.connman.info;

import t3.utils.connman.ai.ProviderType;

/** The AI service the AI helper talks to: the provider, its endpoint URL, the model (or deployment) and the API key. */
public record ConnectionInfo(ProviderType provider, String endpoint, String model, String apiKey) {

    /** The provider's name as shown to the user, e.g. "Azure OpenAI". */
    public String getProviderName() {
        return provider.getDisplayName();
    }

    public boolean hasApiKey() {
        return apiKey != null && !apiKey.isBlank();
    }
}
