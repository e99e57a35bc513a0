/*
 * Stores an id on a control under the SWTBot widget key, and finds it again by a depth-first
 * search from a root control. find checks the root first, then each child subtree in the order
 * getChildren returns them. It returns the first match, so when ids are duplicated the earliest
 * control in that walk wins.
 */
package t3.utils.binding;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Gives controls of the preference pages a fixed id, under the widget data key UI test tools
 * (SWTBot) look them up by, and finds a control by its id.
 */
public final class PreferenceBinder {

    /** The widget data key of the id (SWTBot's default key). */
    public static final String ID_KEY = "org.eclipse.swtbot.widget.key";

    private PreferenceBinder() {
    }

    public static void bind(Control control, String id) {
        control.setData(ID_KEY, id);
    }

    /** The control below the root (or the root) with the id, or null. */
    public static Control find(Control root, String id) {
        // equals is called on the id argument, so it must not be null; a control without data
        // simply doesn't match.
        if (id.equals(root.getData(ID_KEY))) {
            return root;
        }
        if (root instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                Control found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
