/*
 * The one-argument form passes -1, and HintTextBox.setPromptContent treats any negative offset as
 * the end.
 */
package app.utils.gui;

/**
 * Text to show in a prompt input, with where the caret goes (-1 for the end).
 */
public record PromptContent(String text, int caretOffset) {

    public PromptContent(String text) {
        this(text, -1);
    }
}
