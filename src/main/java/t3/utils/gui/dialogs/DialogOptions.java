/*
 * Fluent options object that DialogRunner reads through its package-private fields; every setter
 * returns this for chaining.
 */
package t3.utils.gui.dialogs;

/**
 * Options of a {@link DialogRunner} dialog: severity, collapsible details and an optional extra
 * button with its action. Setters return this for chaining.
 */
public class DialogOptions {

    /**
     * ERROR is the default, and a null severity passed to the setter falls back to it too.
     */
    Severity severity = Severity.ERROR;
    String details;
    boolean showExtraButton;
    /**
     * Default label; DialogRunner also falls back to "More" when this is set blank.
     */
    String extraButtonText = "More";
    /**
     * The extra button is created only when showExtraButton is true and this action is not null.
     */
    Runnable onExtraButton;

    public DialogOptions severity(Severity severity) {
        this.severity = severity == null ? Severity.ERROR : severity;
        return this;
    }

    public DialogOptions details(String details) {
        this.details = details;
        return this;
    }

    public DialogOptions showExtraButton(boolean show) {
        this.showExtraButton = show;
        return this;
    }

    public DialogOptions extraButtonText(String text) {
        this.extraButtonText = text;
        return this;
    }

    public DialogOptions onExtraButton(Runnable action) {
        this.onExtraButton = action;
        return this;
    }
}
