/*
 * Selecting the PATH option turns off the custom executable field and its picker, because that
 * option uses no explicit path.
 */
package t3.utils.connman.shell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class PathRadioListener extends SelectionAdapter {
    PathRadioListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.owner.setCustomPathEnabled(false);
    }

    final ShellPreferencesComposite owner;
}
