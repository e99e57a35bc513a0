/*
 * Handles the resources pane's refresh button. Each click logs telemetry, resets ImportDialogs and
 * then refreshes the pane. When the email is unverified and the preference flag is not 1, it first
 * shows a warning whose link leads to email verification. The flag is written as 1 afterwards, so
 * the warning appears at most once for a given preference store.
 */
package t3.eldanex.gui.sidebar;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

import t3.common.licensing.account.CopyMode;
import t3.common.licensing.importdialog.ImportDialogs;
import t3.utils.settings.AppSettings;
import t3.utils.telemetry.Telemetry;
import t3.utils.gui.dialogs.CustomMessageDialog;

class RefreshResourcesListener extends SelectionAdapter {

	final ResourcesPane pane;

	RefreshResourcesListener(ResourcesPane resourcesPane) {
		this.pane = resourcesPane;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		Telemetry.INSTANCE.logRefreshServerResourcesClicked();

		ImportDialogs.reset();

		// Only the exact value 1 suppresses the warning; any other stored value lets it show.
		if (!CopyMode.isEmailVerified()
				&& AppSettings.getInstance().getPreferences().getInt("refreshEmailNotVerified") != 1) {
			// The link listener is created inside the control factory, before the dialog exists,
			// so it reaches the dialog through this reference, which is filled just before open.
			AtomicReference<CustomMessageDialog> docUrlDialogRef =
					new AtomicReference<CustomMessageDialog>();
			Function<Composite, Control> createControl = parent -> {

				Link linkField = new Link(parent, SWT.WRAP);
				linkField.setText(
						"You can currently only see your local resources. To create and receive shared folders, please <a>verify your email here</a>, or through the Preferences.");
				linkField.addSelectionListener(new RefreshDialogLinkListener(this, docUrlDialogRef));

				return linkField;
			};
			CustomMessageDialog docUrlDialog = new CustomMessageDialog(pane.getShell(),
					"Email not verified", null, null, MessageDialog.WARNING,
					new String[] { IDialogConstants.OK_LABEL }, 0, createControl);
			docUrlDialogRef.set(docUrlDialog);
			docUrlDialog.open();

			// The flag is written after open returns, whatever button the user pressed.
			AppSettings.getInstance().getPreferences().putInt("refreshEmailNotVerified", 1);
		}

		// The refresh runs on every click, after the warning when the warning is shown.
		pane.refreshResources();
	}
}
