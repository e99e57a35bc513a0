/*
 * Intercepts navigation in the tab's browser to the verify-email link and answers it inside the
 * app. It shows a warning when Team Sharing is not authenticated, a success notice when the
 * current account is already verified, and the license import dialog otherwise.
 */
package t3.eldanex.gui.elderex;

import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;

import t3.common.licensing.importdialog.LicenseImportDialog;
import t3.common.account.model.Account;
import t3.common.account.model.AccountManager;
import t3.common.account.model.VerificationState;
import sharing.model.FolderRepository;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.notify.NotificationType;
import t3.utils.gui.dialogs.notifications.Notifier;

class BrowserLocationListener extends LocationAdapter {

    final EldeRexTab page;


    BrowserLocationListener(EldeRexTab page) {
        this.page = page;
    }


    @Override
    public void changing(LocationEvent event) {
        // Only the verify-email link is handled here. Other locations proceed, because event.doit
        // is only cleared for that link.
        if (event.location.startsWith("three://elderex/verifyemail/")) {
            // Clearing doit cancels the browser navigation, so the link never loads a page, even
            // when an early return follows.
            event.doit = false;
            if (!FolderRepository.isAuthenticated()) {
                MessageDialogs.showWarning(page.getShell(), "Team Sharing not available",
                        "Team Sharing is currently only available to users of account-based licenses. Please sign in to a Acme Account which has a license associated with it.",
                        false);
                return;
            }

            Account account = AccountManager.getInstance().getCurrentAccount();
            // With no current account, the link is consumed silently.
            if (account == null) {
                return;
            }
            if (account.getVerificationStatus() == VerificationState.VERIFIED) {
                Notifier.INSTANCE.show(page.getShell(), NotificationType.SUCCESS,
                        "Your email address has already been verified. You can use all the features provided by Team Sharing.");
            } else {
                // Every verification state other than VERIFIED reaches this call.
                LicenseImportDialog.open(page.getShell(), "Team Sharing", "use Team Sharing", "Team Sharing startup tab");
            }
        }
    }
}
