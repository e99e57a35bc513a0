/*
 * Acts on a PreferencesDialog through its package-visible fields. showProfile swaps the editor
 * area's stack to the profile page's control. copyInfo places the text of the info providers on
 * the clipboard.
 */
package t3.utils.gui.preferences;

import java.util.stream.Collectors;

import org.eclipse.jface.viewers.StructuredSelection;

import app.utils.Clipboard2;
import t3.common.license.DisplayInfoProvider;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;

/**
 * What the banner above the preferences tree offers: showing the "Profile and License" page and
 * copying the licence and account information.
 */
public class BannerActions {

    private final PreferencesDialog dialog;

    public BannerActions(PreferencesDialog dialog) {
        this.dialog = dialog;
    }

    /** Shows the profile and licence page (it has no tree node) in the editor area. */
    public void showProfile() {
        // Does nothing before the dialog has built the profile item and the editor area, or after
        // the editor area is disposed.
        if (dialog.profileAndLicenseItem == null || dialog.editorArea == null || dialog.editorArea.isDisposed()) {
            return;
        }
        // The tree selection is cleared first, because this page has no tree node that could stay
        // selected.
        dialog.treeViewer.setSelection(StructuredSelection.EMPTY);
        dialog.pageHeader.setNode(dialog.profileAndLicenseItem);
        dialog.editorStackLayout.topControl = dialog.profileAndLicenseItem.getPage().getControl();
        // Laying out the editor area is what makes the new topControl visible; setting the field
        // alone does not change what is shown.
        dialog.editorArea.layout();
    }

    /** Copies the licence and account information to the clipboard. */
    public void copyInfo() {
        // Providers' texts are separated by a blank line; with no providers an empty string is
        // copied.
        Clipboard2.copyText(InfoProviderRegistry.getProviders(false).stream()
                .map(DisplayInfoProvider::getDisplayInfoString)
                .collect(Collectors.joining("\n\n")));
    }
}
