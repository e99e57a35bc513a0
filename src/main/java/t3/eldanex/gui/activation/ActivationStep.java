/*
 * Defines the activation wizard's steps, each carrying the display text that fromString matches to
 * map a label back to its step.
 */
package t3.eldanex.gui.activation;

import java.util.Arrays;
import java.util.Objects;

public enum ActivationStep {
    Eula("EULA"),
    ProductActivation("Product activation"),
    AuthenticationManager("Authentication Manager"),
    LoginPage("Login / Registration"),
    Finish("Finish");

    private final String text;

    ActivationStep(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Exact, case-sensitive linear match: "Finish" gives Finish, while "finish", null or any
     * unknown text gives null.
     */
    public static ActivationStep fromString(String text) {
        return Arrays.stream(ActivationStep.values())
                   .filter(step -> Objects.equals(step.text, text))
                   .findFirst().orElse(null);
    }
}
