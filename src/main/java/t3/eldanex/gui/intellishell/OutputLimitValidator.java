/*
 * Input validator for the output line limit: it parses the trimmed text and returns an error
 * message, or null when the value is accepted.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * Checks the output limit typed in: a whole number of at least 1, and at most 10,000 unless the
 * output view allows more.
 */
class OutputLimitValidator implements IInputValidator {

    static final int MAX_LIMITED = 10_000;

    final OutputLimitListener listener;

    OutputLimitValidator(OutputLimitListener listener) {
        this.listener = listener;
    }

    @Override
    public String isValid(String text) {
        int value;
        try {
            // A null text is parsed as an empty string, so it fails with the whole-number message
            // instead of throwing; " 250 " passes as 250.
            value = Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return "Please enter a whole number";
        }
        if (value < 1) {
            return "The limit must be at least 1";
        }
        // Only values above 10,000 depend on the output view reached through the listener, so
        // 10,000 itself is always accepted.
        if (value > MAX_LIMITED && !listener.outputView.allowsUnlimited()) {
            return "Your edition allows at most 10,000 lines";
        }
        return null;
    }
}
