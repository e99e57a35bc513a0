package app.utils.connman;

import org.eclipse.swt.graphics.Image;

import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;

/**
 * How the connect progress dialog presents a connection: whether it is locked read-only, which
 * shows the padlock instead of the server icon.
 */
public final class ProgressOptions {

    private final boolean readOnly;

    private ProgressOptions(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public static ProgressOptions of(boolean readOnly) {
        return new ProgressOptions(readOnly);
    }

    public static ProgressOptions create(boolean readOnly) {
        return new ProgressOptions(readOnly);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Image getServerImage() {
        return getServerImage(readOnly);
    }

    /** The padlock for a read-only locked connection, the server icon otherwise. */
    public static Image getServerImage(boolean readOnly) {
        return IconRegistry.getImage(readOnly ? IconKey.LockLocked : IconKey.Server);
    }
}
