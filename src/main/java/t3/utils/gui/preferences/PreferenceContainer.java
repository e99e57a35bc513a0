/*
 * What the dialog's parts may call on the hosting dialog: its shell and closing it.
 */
package t3.utils.gui.preferences;

import org.eclipse.swt.widgets.Shell;

/**
 * The dialog that hosts the preference pages, as seen by its parts (page header, banner, buttons).
 */
public interface PreferenceContainer {

    Shell getShell();

    boolean close();
}
