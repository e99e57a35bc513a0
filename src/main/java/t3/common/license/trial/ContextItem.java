/*
 * Immutable pair of an icon and a link text; the fields are package-private, so only code in this
 * package can read them.
 */
package t3.common.license.trial;

import org.eclipse.swt.graphics.Image;

/**
 * One row of the licence links panel: an icon and a link text (with &lt;a href&gt; markup).
 */
public class ContextItem {
    final Image icon;
    final String text;

    public ContextItem(Image icon, String text) {
        this.icon = icon;
        this.text = text;
    }
}
