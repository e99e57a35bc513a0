/*
 * Lays out an icon label and a wrapping text label in two unpadded columns and grabs horizontal
 * space in its parent. The same onClick handler gets the SWT Event on mouse-up from either label,
 * and a null handler adds no listeners. setVisible is overridden so that hiding also excludes the
 * bar from a grid layout.
 */
package app.utils.gui;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

/**
 * A one-line message with an icon (e.g. a warning under a list); hidden, it also leaves the layout. A click on it
 * is passed to the click handler.
 */
public class MessageBar extends Composite {
    private final Label text;

    public MessageBar(Composite parent, String message, IconKey icon, Consumer<Object> onClick) {
        super(parent, SWT.NONE);
        setLayout(GridLayoutBuilder.create().columns(2).margins(0, 0).build());
        setLayoutData(GridDataBuilder.create().grab(true, false).build());
        Label image = new Label(this, SWT.NONE);
        image.setImage(IconRegistry.get(icon));
        text = new Label(this, SWT.WRAP);
        text.setText(message);
        text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        if (onClick != null) {
            image.addListener(SWT.MouseUp, onClick::accept);
            text.addListener(SWT.MouseUp, onClick::accept);
        }
    }

    public void setMessage(String message) {
        text.setText(message);
        // Re-lays out the labels so a longer or shorter wrapped message gets its new height; the
        // parent is not re-laid out here.
        layout(true);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Only GridData can be excluded; with other layout data just visibility changes, and in
        // either case the parent needs its own layout call for the space to change.
        if (getLayoutData() instanceof GridData data) {
            data.exclude = !visible;
        }
    }
}
