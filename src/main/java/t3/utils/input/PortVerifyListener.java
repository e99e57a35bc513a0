/*
 * VerifyListener that accepts an edit only when every inserted character is a digit.
 */
package t3.utils.input;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * Lets only digits be typed or pasted into a port field; the range (1 to 65535) is checked when
 * the value is used.
 */
public class PortVerifyListener implements VerifyListener {

    @Override
    public void verifyText(VerifyEvent e) {
        // allMatch is true for empty text, so deletions are accepted.
        e.doit = e.text.chars().allMatch(Character::isDigit);
    }
}
