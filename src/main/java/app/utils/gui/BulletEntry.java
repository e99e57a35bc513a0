package app.utils.gui;

import org.eclipse.swt.widgets.Composite;

/**
 * One entry of a bullet list: builds its content beside the bullet.
 */
public interface BulletEntry {

    /**
     * Creates the entry's content in the parent (the list's right-hand column).
     */
    void create(Composite parent);
}
