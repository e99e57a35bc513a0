/*
 * Wizard for changing members' roles on a shared entity, with a single access page. When the
 * session's permission is ADMIN, finishing applies the edited user list through
 * ShareAccessPage.applyPermissions. It then logs the result and the class names of error causes to
 * telemetry. In every other case the superclass finish runs.
 */
package elderex.access.ui;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;

import t3.eldanex.mongodb.app.Studio3TLauncher;
import sharing.SharedEntity;
import t3.sharing.TreeSectionBuilder;
import t3.n.c.b.sharing.ShareAccessPage;
import t3.utils.telemetry.Telemetry;
import t3.utils.gui.wizard.WizardPageBase;

public class RoleManagementWizard extends WizardPageBase {
    private ShareAccessPage accessPage;
    private final SharedEntity session;

    public RoleManagementWizard(SharedEntity session) {
        this.session = session;
        Telemetry.INSTANCE.logManageUserRoleForSharedFolderOpened();
    }

    @Override
    public void addPages() {
        // Cancelling Return traversal stops the Enter key from triggering the dialog's default
        // button.
        getShell().addListener(SWT.Traverse, e -> {
            if (SWT.TRAVERSE_RETURN == e.detail) {
                e.doit = false;
            }
        });
        accessPage = new FirstWizardPage(this, session);
        addWizardPage(accessPage);
    }

    @Override
    public boolean performFinish() {
        // Changes are applied here only for ADMIN sessions whose current page is a
        // ShareAccessPage. All other cases fall through to the superclass finish.
        if (session.getPermission() == TreeSectionBuilder.ADMIN) {
            var page = getContainer().getCurrentPage();
            if(page instanceof ShareAccessPage){
                var thePage = (ShareAccessPage) page;
                // The page is disabled while permissions are applied so it cannot be edited during
                // the change, and it is enabled again afterwards. The method returns whatever
                // changeRole stored in res.
                thePage.setEnabled(false);
                var res = new AtomicBoolean();
                BusyIndicator.showWhile(getShell().getDisplay(), () ->Studio3TLauncher.runOnUiThread(() -> res.set(changeRole() )));
                thePage.setEnabled(true);
                return res.get();
            }
        }
        return super.performFinish();
    }

    private boolean changeRole() {
        var errorClazzes = new ArrayList<String>();
        // Only exceptions that have a cause are recorded, by the cause's class name. Errors
        // without a cause add nothing to the list sent to telemetry.
        Consumer<Exception> errConsumer  = (Exception e) -> {
            if(e.getCause() != null) {
                errorClazzes.add(e.getCause().getClass().getName());
            }
        };
        boolean result = ShareAccessPage.applyPermissions(session, accessPage.getSharedUsers(), errConsumer, getShell());

        Telemetry.INSTANCE.logUserRoleChangedForSharedFolder(result, errorClazzes);
        return result;
    }
}
