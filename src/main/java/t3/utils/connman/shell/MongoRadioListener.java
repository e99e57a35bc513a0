/*
 * Handles selection changes on the bundled 'mongo' radio. Any change disables the custom path
 * controls, and only a change to selected starts a background version lookup for its label.
 */
package t3.utils.connman.shell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MongoRadioListener extends SelectionAdapter {
    MongoRadioListener(final ShellPreferencesComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        this.owner.setCustomPathEnabled(false);
        if ( owner.mongoRadio.getSelection() ) {
            this.owner.refreshMongoVersion();
        }
    }

    final ShellPreferencesComposite owner;
}
