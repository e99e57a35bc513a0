/*
 * Describes one header tool bar button and creates its SWT item in addTo. An entry with neither
 * text nor action becomes a separator.
 */
package t3.tasks.editor;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An extra button of a task editor's header (text, icon and action), or a separator.
 */
public class MenuEntry {

    private final String text;
    private final Image image;
    private final Consumer<SelectionEvent> action;

    /** A separator. */
    public MenuEntry() {
        this(null, null, null);
    }

    public MenuEntry(String text, Image image, Consumer<SelectionEvent> action) {
        this.text = text;
        this.image = image;
        this.action = action;
    }

    public boolean isSeparator() {
        // An image alone doesn't count, so an entry with only an image is still a separator.
        return text == null && action == null;
    }

    /** Adds the entry to the header's tool bar. */
    public ToolItem addTo(ToolBar toolBar) {
        if (isSeparator()) {
            return new ToolItem(toolBar, SWT.SEPARATOR);
        }
        // Text, image and action are each optional. Missing ones are simply not set on the item.
        ToolItem item = new ToolItem(toolBar, SWT.PUSH);
        if (text != null) {
            item.setText(text);
        }
        if (image != null) {
            item.setImage(image);
        }
        if (action != null) {
            // The untyped SWT event is wrapped in a SelectionEvent, so the action receives the
            // typed event.
            item.addListener(SWT.Selection, e -> action.accept(new SelectionEvent(e)));
        }
        return item;
    }
}
