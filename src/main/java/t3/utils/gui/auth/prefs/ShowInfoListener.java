/*
 * Copies the display text of each registered info provider to the clipboard when selected, joining
 * the texts with a blank line.
 */
package t3.utils.gui.auth.prefs;

import java.util.stream.Collectors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.Clipboard2;
import t3.common.license.DisplayInfoProvider;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;

class ShowInfoListener extends SelectionAdapter {
    final ViewTarget parent;

    ShowInfoListener(ViewTarget viewTarget) {
        parent = viewTarget;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Providers come from getProviders(false); Collectors.joining gives an empty string when
        // the registry returns no providers.
        Clipboard2.copyText(InfoProviderRegistry.getProviders(false).stream().map(DisplayInfoProvider::getDisplayInfoString).collect(Collectors.joining("\n\n")));
    }
}
