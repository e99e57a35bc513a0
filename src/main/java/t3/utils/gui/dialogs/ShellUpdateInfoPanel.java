/*
 * Builds the body of a notice dialog, based on LicenseMessageDialog, that tells users the bundled
 * shell and tool versions have changed. createControl stacks three link paragraphs in a
 * single-column grid with a width hint of 500, separating them with spacers of size 10. The
 * version numbers are read at run time from ShellKind.VSH and ToolVersions.V1009, and the last
 * paragraph carries a documentation anchor built from an AppConfig entry.
 */
package t3.utils.gui.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.common.licensing.importdialog.errors.LicenseMessageDialog;
import app.utils.AppConfig;
import t3.utils.shell.ShellKind;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.tools.ToolVersions;

public class ShellUpdateInfoPanel extends LicenseMessageDialog {

	public ShellUpdateInfoPanel(Shell shell) {
		super(shell, "MongoDB Shell and MongoDB Tools update information");
	}
	
	@Override
	protected Control createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(GridLayoutBuilder.swtDefaults().create());
		composite.setLayoutData(GridDataBuilder
																			.swtDefaults()
																			.hint(500, -1)
																			.create());

		// The version strings are pulled in when the panel is built, so the notice always shows
		// the current values of those constants.
		String linkText = "Please note that Quillware is now using the new MongoDB Shell, 'mongosh', version "
							+ ShellKind.VSH.getVersionString()
							+ " We have also updated 'mongodump' and 'mongorestore' to "
							+ ToolVersions.V1009.getVersionString()
							+ ".";

		addLink(composite, linkText);
		addSpacer(composite, 10);
		addLink(composite, "Should you encounter issues with these updates, other versions of the shell and "
				+ "tools can still be configured in the application preferences or connection settings "
				+ "in the IntelliShell and MongoDB tools tabs, or by using IntelliShell's toolbar button "
				+ "'Use Legacy Shell'.");

		addSpacer(composite, 10);
		// Only the words "click here" become the anchor, built by the AppConfig entry's toLink;
		// the rest of the sentence stays plain text.
		addLink(composite, "To learn more about this change, " + getDocsLinks().toLink("click here") + ".");

		return composite;
	}

	/**
	 * Always returns AppConfig.SHELL_UPDATE_DOCS, which supplies the anchor used in the last
	 * paragraph.
	 */
	private AppConfig getDocsLinks() {
		return AppConfig.SHELL_UPDATE_DOCS;
	}
}
