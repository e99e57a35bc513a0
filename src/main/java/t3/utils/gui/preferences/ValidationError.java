/*
 * Immutable result of BasePage.validate: a title and description for the user, plus a fixAction.
 * fixAction is null when the two-argument constructor is used, so callers must check it before
 * running it.
 */
package t3.utils.gui.preferences;

/**
 * A value on a preferences page that keeps the page from being saved: the message shown to the
 * user and an optional action that leads to the offending field (e.g. focuses it).
 */
public class ValidationError {

    public final String title;
    public final String description;
    public final Runnable fixAction;

    public ValidationError(String title, String description, Runnable fixAction) {
        this.title = title;
        this.description = description;
        this.fixAction = fixAction;
    }

    public ValidationError(String title, String description) {
        this(title, description, null);
    }
}
