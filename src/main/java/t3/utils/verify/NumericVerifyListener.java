/*
 * Scans the inserted text and vetoes the edit at the first non-digit; for example, "12a" fails at
 * 'a'. Empty text, as on deletion, leaves doit untouched. Character.isDigit also accepts digits
 * outside ASCII.
 */
package t3.utils.verify;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a text or combo (deleting is always allowed).
 */
public class NumericVerifyListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent event) {
        String text = event.text;
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                event.doit = false;
                return;
            }
        }
    }
}
