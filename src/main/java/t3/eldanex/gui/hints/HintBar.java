/*
 * Three-column bar: a plain hint label, a toggle link that takes the extra width, and a link
 * aligned to the right end. It exposes the editor and the toggle link and lets callers attach
 * listeners to both links. setHintText and setLinkText lay the bar out again because the widths
 * change with the text. This class never sets the toggle link's text itself.
 */
package t3.eldanex.gui.hints;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

import t3.utils.editor.text.JsonTextEditor;

/**
 * The line under a query editor: a hint about the editor's help (e.g. auto-suggest), a link that
 * turns it on or off, and a link to a tutorial on the right.
 */
public class HintBar extends Composite {

    private final JsonTextEditor editor;
    private final Label hintLabel;
    private final Link toggleLabel;
    private final Link link;

    /**
     * @param editor the editor the hints are about
     * @param indent left indent of the bar in pixels
     */
    public HintBar(Composite parent, JsonTextEditor editor, int indent) {
        super(parent, SWT.NONE);
        this.editor = editor;
        // Margins are 2 pixels vertically and none horizontally, except the caller's left indent.
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = 2;
        layout.marginWidth = 0;
        layout.marginLeft = indent;
        setLayout(layout);
        setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        hintLabel = new Label(this, SWT.NONE);
        hintLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        toggleLabel = new Link(this, SWT.NONE);
        // Only the toggle link grabs excess width, which pushes the right-hand link to the end of
        // the bar.
        toggleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
        link = new Link(this, SWT.NONE);
        link.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    }

    public JsonTextEditor getEditor() {
        return editor;
    }

    public void setHintText(String text) {
        // Null shows as empty text.
        hintLabel.setText(text == null ? "" : text);
        layout(true);
    }

    /** The link that switches the hinted help on or off; its text is set by a refresher. */
    public Link getToggleLabel() {
        return toggleLabel;
    }

    public void addToggleListener(int eventType, Listener listener) {
        toggleLabel.addListener(eventType, listener);
    }

    /** Shows the text as the link on the right of the bar. */
    public void setLinkText(String text) {
        // Wraps the text in an anchor so all of it is clickable; null clears the link instead of
        // showing an empty anchor.
        link.setText(text == null ? "" : "<a>" + text + "</a>");
        layout(true);
    }

    public void addLinkListener(int eventType, Listener listener) {
        link.addListener(eventType, listener);
    }
}
