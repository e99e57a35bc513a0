/*
 * Holds the text and, on each create call, adds a new wrapping SWT Link that fills the width; Link
 * renders <a> tags as links. The GridData means the parent is expected to use a GridLayout.
 */
package app.utils.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A bullet list entry of wrapped text (it may hold &lt;a&gt; links).
 */
public class TextBullet implements BulletEntry {

    private final String text;

    public TextBullet(String text) {
        this.text = text;
    }

    @Override
    public void create(Composite parent) {
        Link link = new Link(parent, SWT.WRAP);
        link.setText(text);
        link.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    }
}
