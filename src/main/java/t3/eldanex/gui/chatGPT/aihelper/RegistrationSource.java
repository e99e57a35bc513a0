package t3.eldanex.gui.chatGPT.aihelper;

/**
 * Represents the origin of a tab's document registration for AI context.
 */
public enum RegistrationSource {
    INTELLISHELL("IntelliShell"),
    AGGREGATION("Aggregation"),
    COLLECTION("Collection");

    private final String registeredFrom;

    RegistrationSource(String registeredFrom) {
        this.registeredFrom = registeredFrom;
    }

    @Override
    public String toString() {
        // Returns the display label, not the constant name, so toString and name() differ.
        return registeredFrom;
    }
}
