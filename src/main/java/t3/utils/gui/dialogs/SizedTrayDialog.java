/*
 * Resizable tray dialog whose size, location and minimum size can be preset by subclasses or by
 * setDialogSize. Its bounds are remembered in the application's dialog-bounds settings, either per
 * key or globally. The key is the storage prefix plus a suffix derived from the shell.
 * getInitialSize and getInitialLocation start from the preset values, or from JFace defaults when
 * none are set, and replace them with stored ones when storage is enabled. create then applies the
 * size, the minimum and the title. close writes the current size and location back before the
 * shell goes away. Storage is off when there is no prefix or when SwtUtils reports it disabled for
 * the shell.
 */
package t3.utils.gui.dialogs;

import com.google.common.base.Strings;

import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.settings.AppSettings;
import t3.utils.settings.TreeSectionBuilder;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

public class SizedTrayDialog extends TrayDialog {
    private final TreeSectionBuilder settingsStore;
    private final String storageKeyPrefix;
    /**
     * Selects the global or the per-key variant of every settings read and write.
     */
    private final boolean rememberGlobally;
    private Point preferredSize;
    private Point preferredLocation;
    /**
     * A component of -1 means "use the shell's current size" for that axis; see resolveSize.
     */
    private Point minimumSize;
    /**
     * Set when JFace asks for the initial size during super.create, and reused by create to size
     * the shell.
     */
    private Point initialSize;
    private String windowTitle;

    protected SizedTrayDialog(final Shell ps) {
        // With no storage key, isStorageDisabled is always true and bounds are never read or
        // saved.
        this(ps, null, false);
    }

    protected SizedTrayDialog(final Shell ps, final String storageKey, final boolean rememberGlobally) {
        super(ps);
        settingsStore = AppSettings.getInstance().getDialogBounds();
        storageKeyPrefix = storageKey;
        this.rememberGlobally = rememberGlobally;
    }

    protected void setPreferredLocation(final int x, final int y) {
        preferredLocation = new Point(x, y);
    }

    protected void setPreferredSize(final int x, final int y) {
        preferredSize = new Point(x, y);
    }

    protected void setMinimumSize2(final int x, final int y) {
        minimumSize = new Point(x, y);
    }

    private boolean isStorageDisabled() {
        // A null or empty prefix disables storage without asking SwtUtils about the shell.
        return Strings.isNullOrEmpty(storageKeyPrefix) ? true : SwtUtils.isBoundsStorageDisabled(getShell());
    }

    private String buildStorageKey() {
        return storageKeyPrefix + SwtUtils.getBoundsKeySuffix(getShell());
    }

    @Override
    protected Point getInitialSize() {
        // A preferred size takes precedence over the JFace default; the stored size lookup
        // receives this value as its fallback.
        initialSize = (null == preferredSize) ? super.getInitialSize() : preferredSize;
        if (isStorageDisabled()) {
            return initialSize;
        }
        if (rememberGlobally) {
            initialSize = settingsStore.getGlobalSize(buildStorageKey(), initialSize);
        } else {
            initialSize = settingsStore.getSize(buildStorageKey(), initialSize);
        }
        return initialSize;
    }

    @Override
    protected Point getInitialLocation(final Point defSize) {
        // The same precedence as the size: preset location, else the JFace default, and then the
        // stored value when storage is enabled.
        final Point desiredLocation = preferredLocation == null
                ? super.getInitialLocation(defSize)
                : preferredLocation;
        if (isStorageDisabled()) {
            return desiredLocation;
        }

        if (rememberGlobally) {
            return settingsStore.getGlobalLocation(buildStorageKey(), desiredLocation);
        } else {
            return settingsStore.getLocation(buildStorageKey(), desiredLocation);
        }
    }

    public void setDialogSize(final int x, final int y) {
        final Rectangle parentBounds = getParentShell().getBounds();
        // Scales the requested size through SwtUtils before it is used as both the minimum and the
        // preferred size.
        final int dialogX = SwtUtils.scaleX(x);
        final int dialogY = SwtUtils.scaleY(y);
        setMinimumSize2(dialogX, dialogY);
        setPreferredSize(dialogX, dialogY);
        // Centres the dialog on the parent using integer division. Example: parent at x 100 with
        // width 800 and dialog width 400 gives (800 - 400) / 2 + 100 = 300.
        setPreferredLocation(((parentBounds.width - dialogX) / 2) + parentBounds.x,
                ((parentBounds.height - dialogY) / 2) + parentBounds.y);
    }

    private void saveSize() {
        if (isStorageDisabled()) {
            return;
        }
        if (rememberGlobally) {
            settingsStore.saveGlobalSize(buildStorageKey(), getShell().getSize());
        } else {
            settingsStore.saveSize(buildStorageKey(), getShell().getSize());
        }
    }

    private void saveLocation() {
        if (isStorageDisabled()) {
            return;
        }
        if (rememberGlobally) {
            settingsStore.saveGlobalLocation(buildStorageKey(), getShell().getLocation());
        } else {
            settingsStore.saveLocation(buildStorageKey(), getShell().getLocation());
        }
    }

    protected void setWindowTitle(final String newTitle) {
        windowTitle = newTitle;
    }

    protected Label createLabel(final Composite parent, final String labelText) {
        return createStyledLabel(parent, labelText, null);
    }

    protected Label createBoldLabel(final Composite parent, final String labelText) {
        final Font f = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
        return createStyledLabel(parent, labelText, f);
    }

    private Label createStyledLabel(final Composite parent, final String labelText, final Font font) {
        final Label l = new Label(parent, SWT.WRAP);
        l.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
        l.setText(labelText);
        if (null != font) {
            l.setFont(font);
        }
        return l;
    }

    @Override
    public boolean close() {
        // Saving happens before super.close, because the save reads the shell's size and location.
        saveSize();
        saveLocation();
        return super.close();
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    public void create() {
        super.create();
        if (null != initialSize) {
            // With storage off, the shell is sized by computeSize using initialSize as hints. With
            // storage on, the stored or preferred size is applied as is.
            getShell().setSize(isStorageDisabled()
                    ? getShell().computeSize(initialSize.x, initialSize.y, true)
                    : initialSize);
        }
        if (null != minimumSize) {
            // Example: a minimum of (-1, 300) on a 500 by 400 shell resolves to 500 by 300.
            getShell().setMinimumSize(resolveSize(minimumSize, getShell().getSize()));
        }
        if (null != windowTitle) {
            getShell().setText(windowTitle);
        }
    }

    @Override
    protected Control createButtonBar(final Composite parent) {
        // Prepares the parent composite before super builds the buttons into it.
        SwtUtils.prepareButtonBar(parent);
        return super.createButtonBar(parent);
    }

    private Point resolveSize(final Point desired, final Point def) {
        // Replaces each -1 component with the matching one from def and keeps the other
        // components.
        return new Point(desired.x == -1 ? def.x : desired.x, desired.y == -1 ? def.y : desired.y);
    }
}
