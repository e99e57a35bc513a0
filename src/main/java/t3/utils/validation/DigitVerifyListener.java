/*
 * Vetoes any edit whose inserted text holds a non-digit. A deletion inserts an empty string, which
 * allMatch accepts, so it always passes.
 */
package t3.utils.validation;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text field (for counts and sizes).
 */
public class DigitVerifyListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        e.doit = e.text.chars().allMatch(Character::isDigit);
    }
}
