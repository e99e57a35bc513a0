/*
 * Lists the AI services in the order the service combo shows them; each constant carries its
 * user-facing name, which toString also returns.
 */
package t3.utils.connman.ai;

/**
 * The AI services the AI helper can use.
 */
public enum ProviderType {
    OPENAI("OpenAI"),
    CLAUDEAI("Anthropic Claude"),
    AZUREAI("Azure OpenAI");

    private final String displayName;

    ProviderType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
