/*
 * Immutable pair of EULA title and body; EulaLoader shows the title in italics ahead of the body.
 */
package t3.utils.gui.eula;

public class EulaText {

    private final String title;
    private final String text;

    public EulaText(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
