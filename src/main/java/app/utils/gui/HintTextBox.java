/*
 * Subclasses SWT Text directly and keeps the hint in a field, so it can be re-applied as the
 * native message. A null hint becomes empty. Several methods are aliases of one another. The
 * getTextControl pair returns the widget itself. The getUserText family wraps getText in an
 * Optional that is empty only after disposal. The change-listener family each add a modify
 * listener. setPromptContent writes a PromptContent's text and then places the caret.
 */
package app.utils.gui;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text field that shows a grey hint while it is empty (SWT's {@link Text#setMessage(String) message}), with
 * change callbacks and the text as an {@link Optional}.
 */
public class HintTextBox extends Text {
    private String hint;

    /** A single-line bordered field with the hint. */
    public HintTextBox(Composite parent, String hint) {
        this(parent, hint, SWT.BORDER | SWT.SINGLE);
    }

    public HintTextBox(Composite parent, String hint, int style) {
        super(parent, style);
        setHint(hint);
    }

    /**
     * SWT throws on subclasses of its widgets unless checkSubclass is overridden; the empty body
     * lets this subclass be created.
     */
    @Override
    protected void checkSubclass() {
        // subclassing Text is allowed here: only the hint and callbacks are added
    }

    // region hint

    /** Sets the hint shown while the field is empty. */
    public void setHint(String hint) {
        this.hint = hint == null ? "" : hint;
        setMessage(this.hint);
    }

    /** Shows the current hint again (e.g. after the field was cleared or its message changed). */
    public void resetPlaceholder() {
        setMessage(hint);
        redraw();
    }

    // endregion

    // region text

    /** The text widget itself. */
    public Text getTextControl() {
        return this;
    }

    public Text getTextWidget() { return getTextControl(); }

    /** The text the user entered (empty string when none); empty once the field is disposed. */
    public Optional<String> getUserText() {
        // Disposal is checked first because getText on a disposed widget throws an SWTException.
        return isDisposed() ? Optional.empty() : Optional.of(getText());
    }

    public Optional<String> getTextOptional() { return getUserText(); }

    public Optional<String> getOptionalText() { return getUserText(); }

    public Optional<String> getValue() { return getUserText(); }

    // endregion

    // region change callbacks

    /** Runs the callback after every change of the text, by the user or by code. */
    public void addChangeListener(Runnable callback) {
        // Each call adds another listener and none are ever removed, so registering the same
        // callback twice runs it twice per change.
        addModifyListener(e -> callback.run());
    }

    public void addChangeCallback(Runnable callback) { addChangeListener(callback); }

    public void setTextChangedListener(Runnable callback) { addChangeListener(callback); }

    // endregion

    /** Puts the content's text into the box with the caret where the content says (-1: at the end). */
    public void setPromptContent(PromptContent content) {
        String text = content.text() == null ? "" : content.text();
        setText(text);
        // A negative offset means the end and larger offsets are clamped; e.g. text "abc" with
        // offset 10 or -1 both put the caret at 3.
        int caret = content.caretOffset() < 0 ? text.length() : Math.min(content.caretOffset(), text.length());
        setSelection(caret);
    }
}
