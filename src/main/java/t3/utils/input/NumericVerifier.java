/*
 * VerifyListener that vetoes any insertion containing a non-digit character.
 */
package t3.utils.input;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text or combo field.
 */
public class NumericVerifier implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        String text = e.text;
        // Empty text, as sent for a deletion, skips the loop, so deleting still works; a single
        // non-digit rejects the whole paste.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                e.doit = false;
                return;
            }
        }
    }
}
