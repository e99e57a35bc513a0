/*
 * Decides from the runtime license snapshot whether the user still needs a license. It also shows
 * a rememberable notice dialog whose link text refers to either a trial or a proof-of-concept
 * license.
 */
package t3.common.license.trial;

import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

import t3.common.license.DisplayInfoProvider;
import app.utils.AppRuntime;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.SwtUtils;

public class LicenseDialogs {
	public static boolean needsLicense() {
		DisplayInfoProvider license = AppRuntime.getLicenseSnapshot();
		// Only a licensed snapshot whose status is active counts as covered; every other
		// combination needs a license.
		if (license.isLicensed() && license.getStatus().isActive()) {
			return false;
		}
		return true;
	}

	public static void showLicenseDialog(Shell shell, String dialogId, LicenseNotice notice, String licensingDocUrl) {
		DisplayInfoProvider dashboardProvider = AppRuntime.getLicenseSnapshot();
		// The wording says "proof-of-concept license" only when the snapshot is a valid proof of
		// concept; every other case says "free trial".
		String hyperLinkText = notice.buildText(dashboardProvider.isProofOfConcept() && dashboardProvider.isValid() ? "proof-of-concept license" : "free trial");
		// The link is built inside a function so the dialog can create it under its own parent
		// composite when it builds its content.
		Function<Composite, Control> createControlContent = parent -> {
			Link hyperLink = new Link(parent, SWT.WRAP);
			hyperLink.setText(hyperLinkText);
			SwtUtils.enableLinks(hyperLink);
			hyperLink.setLayoutData(GridDataBuilder.create().align(4, 1).grab(true, false).build());
			return hyperLink;
		};
		MessageDialogs.showRememberableFunctionDialog(shell, dialogId, createControlContent, 5, licensingDocUrl,
				new String[]{IDialogConstants.OK_LABEL}, 0, -1);
	}
}
