/*
 * Static helpers that open modal dialogs and return the pressed button as an index, or map it to a
 * boolean or Boolean. Question and message helpers build CustomMessageDialog, SimpleMessageDialog,
 * RememberableDialog or CheckboxMessageDialog, and several restore focus to the parent shell
 * afterwards. Remembered answers are read from and written to the AppSettings dialog choices under
 * a caller-supplied key. Error helpers pack shell, title, text, brief, throwable and an AI helper
 * payload into an ErrorDialogInfo, optionally log the throwable, report it through ErrorReporter,
 * and open it through DialogRunner, adding an "Ask AI Helper" button when the feature is enabled
 * and a prompt can be built.
 */
package t3.utils.gui.dialogs;

import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.chatGPT.AiHelperRequest;
import app.utils.BaseDialog;
import app.utils.ErrorMessages;
import app.utils.FeatureFlag;
import t3.utils.analytics.ErrorReporter;
import t3.utils.telemetry.Telemetry;
import t3.utils.settings.AppSettings;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Static entry points for message, confirmation and error dialogs.
 */
public class MessageDialogs {

	private MessageDialogs() {}

	/**
	 * Supplies an empty payload, giving the throwable-based helpers a non-null supplier to pass
	 * along.
	 */
	private static final PayloadSupplier defaultPayload = AiHelperPayload::empty;

	/*
	 * Used when you want to open the default message dialog with custom parameters
	 */
	public static int showMessageDialog(Shell theShell, String theTitle, String theMessage, int  theKind, String[] theLabels, int theDefaultIndex)
	{
		// The null area function means the dialog carries only the message and the given buttons;
		// the return value is the index from open().
		return showCustomMessageDialog(theShell, theTitle, theMessage, theKind, theLabels, theDefaultIndex, null);
	}

	/*
	 * Used when you want to open custom message dialog with a custom area using a function to generate the widget
	 *
	 * @param theDialogAreaFunction A function that creates the custom Composite
	 */
	public static int showCustomMessageDialog(Shell theShell, String theTitle, String theMessage, int  theKind, String[] theLabels, int theDefaultIndex,
																						Function theDialogAreaFunction)
	{
		CustomMessageDialog dialog = new CustomMessageDialog(theShell, theTitle, null, theMessage, theKind, theLabels, theDefaultIndex, theDialogAreaFunction);

		int result = dialog.open();

		// The dialog is modal, so open() returns only after it closes; focus is then handed back
		// to the parent shell.
		SwtUtils.restoreFocus(theShell);

		return result;
	}

	public static int showFunctionMessageDialog(Shell theShell, String theTitle,Function<Composite, Control> theDialogAreaFunction, int  theKind, String[] theLabels, int theDefaultIndex) {
		// The message is null here, so the area function supplies the whole body.
		CustomMessageDialog dialog = new CustomMessageDialog(theShell, theTitle, null, null, theKind, theLabels, theDefaultIndex, theDialogAreaFunction);

		int result = dialog.open();

		SwtUtils.restoreFocus(theShell);
		return result;
	}

	public static int showSimpleMessageDialog(Shell theShell, String theTitle , String theMessage, int  theKind, String[] theLabels, int theDefaultIndex)
	{
		SimpleMessageDialog dialog = new SimpleMessageDialog(theShell, theTitle, null, theMessage, theKind, theLabels, theDefaultIndex);

		int result = dialog.open();

		SwtUtils.restoreFocus(theShell);

		return result;
	}

	/*
		A variation of the message dialog box which allows for the result to be stored in the app setings so as to prevent it from opening again

		@param theRememberKey	You must supply a key if you want to make the dialog box rememberable
	*/

	public static boolean askOkCancel(Shell theShell, String theTitle, String theMessage, String theRememberKey) {
		final String[] labels = new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};
		return MessageDialogs.showRememberableDialog(theShell, theTitle, theMessage, MessageDialog.CONFIRM,
						theRememberKey, labels, 0, 1) == 0;
	}

	public static int showRememberableDialog(Shell theShell, String theTitle, String theMessage, int  theKind, String theRememberKey, String[] theLabels, int theDefaultIndex, int theSkipButtonIndex) {
		return showRememberableDialogWithFunction(theShell, theTitle, theMessage,theKind, theRememberKey,theLabels,theDefaultIndex,theSkipButtonIndex,null);
	}

	public static int showRememberableFunctionDialog(Shell theShell, String theTitle, Function theDialogAreaFunction, int  theKind, String theRememberKey, String[] theLabels, int theDefaultIndex, int theSkipButtonIndex) {
		return showRememberableDialogWithFunction(theShell, theTitle, null, theKind, theRememberKey, theLabels, theDefaultIndex, theSkipButtonIndex, theDialogAreaFunction);
	}

	private static int showRememberableDialogWithFunction(Shell theShell, String theTitle, String theMessage, int  theKind,
																									 String theRememberKey, String[] theLabels, int theDefaultIndex, int theSkipButtonIndex,
																									 Function theDialogAreaFunction) {
		// Only a stored index of zero or more skips the dialog. For example, a stored 0 under
		// askOkCancel's key makes it return true without showing anything.
		int	index = AppSettings.getInstance().getDialogChoices().get(theRememberKey);

		if (index >= 0)
			return index;

		RememberableDialog dialog = new RememberableDialog(theShell, theTitle, null, theMessage, theKind, theLabels, theDefaultIndex,theDialogAreaFunction);

		index = dialog.open();

		// A result of -1 is passed back without being remembered.
		if (-1 == index)
			return index;

		// The skip button's index is never stored. askOkCancel passes 1, so Cancel with the
		// remember box checked still asks next time, while OK is persisted.
		if (dialog.isRememberChecked() && index != theSkipButtonIndex) {
			AppSettings.getInstance().getDialogChoices().put(theRememberKey, index);
		}

		return index;
	}

	public static CheckboxResult showCheckboxDialog(Shell theShell, String theTitle, String theMessage, int theKind, String[] theLabels, int theDefaultIndex, String theCheckboxButtonLabel, String[] theCheckboxLabels, int theCheckboxDefaultIndex) {
		CheckboxResult answer = new CheckboxResult();
		CheckboxMessageDialog	dialog = new CheckboxMessageDialog (theShell, theTitle, theMessage, theKind, theLabels, theDefaultIndex, theCheckboxButtonLabel, theCheckboxLabels, theCheckboxDefaultIndex);
		int	result = dialog.open();
		// The checkbox state is read after open() returns, so it reflects the selection at close.
		answer.checkboxSelection = dialog.getCheckboxSelection();

		if (-1 == result)
			answer.buttonIndex = result;

		answer.buttonIndex = result;
		return(answer);
	}
	
	public static int showSeverityDialog(Shell theShell, Severity theSeverity, String theTitle, String theContent) {
		// A disposed parent shell yields -1 and no dialog.
		if (SwtUtils.isDisposed(theShell)) {
			return -1;
		}

		return DialogRunner.open(theShell, theTitle, theContent, DialogRunner.options().severity(theSeverity));
	}

	public static int showErrorMessage(Shell theShell, String theTitle, String theBrief) {
		// There is no throwable and no supplier, so nothing is logged, the payload is empty and no
		// details are shown; the title is still passed to ErrorReporter.
		return showErrorInfo(createErrorInfo(theShell, theTitle, theBrief, null, null, null));
	}

	public static int showErrorWithPayload(Shell theShell, String theTitle, String theBrief, PayloadSupplier PayloadSupplier) {
		return showErrorInfo(createErrorInfo(theShell, theTitle, theBrief, null, null, PayloadSupplier));
	}

	/** An error with a brief text and the cause's details. */
	public static int showError(Shell theShell, String theTitle, String theBrief, Throwable theCause) {
		return showErrorWithThrowable(theShell, theTitle, theBrief, theCause);
	}

	/** A failed operation: its cause's message and details. */
	public static int showFailure(Shell theShell, String theTitle, Throwable theCause) {
		return showThrowableDialog(theShell, theTitle, theCause);
	}

	/** An information message. */
	public static void showMessage(Shell theShell, String theTitle, String theMessage) {
		showInfoMessage(theShell, theTitle, theMessage);
	}

	public static int showErrorWithThrowable(Shell theShell, String theTitle, String theBrief, Throwable theCause) {
		// The dialog text is the brief formatted with the cause, and the plain brief goes into the
		// slot that ErrorDialogInfo reads back as brief().
		return reportError(createErrorInfo(theShell, theTitle, ErrorMessages.format(theBrief, theCause), theBrief, theCause, defaultPayload));
	}

	public static int showThrowableDialog(Shell theShell, String theTitle, Throwable theCause) {
		return showThrowableWithPayload(theShell, theTitle, theCause, defaultPayload);
	}

	public static int showThrowableWithPayload(Shell theShell, String theTitle, Throwable theCause, PayloadSupplier payload) {
		// The same as showErrorWithThrowable with an empty brief, so the text comes from the cause
		// alone.
		return reportError(createErrorInfo(theShell, theTitle, ErrorMessages.format("", theCause), "", theCause, payload));
	}

	private static int reportError(ErrorDialogInfo ErrorDialogInfo) {
		// Logging happens here rather than in showErrorInfo, so only paths through reportError
		// write the throwable to the log.
		if (ErrorDialogInfo.throwable() != null) {
			Logger.error(ErrorDialogInfo.throwable());
		}

		return showErrorInfo(ErrorDialogInfo);
	}

	private static int showErrorInfo(ErrorDialogInfo ErrorDialogInfo) {
		// Reporting happens before any dialog opens, whatever the dialog later returns.
		ErrorReporter.report(ErrorDialogInfo.title(), ErrorDialogInfo.throwable());

		DialogOptions options = DialogRunner.options();

		if (isAiHelperEnabled()) {
			String prompt = buildAiPrompt(ErrorDialogInfo);
			// A blank prompt leaves the extra button off. The click handler captures the prompt
			// and records the throwable's simple class name, or "NONE", before handing the prompt
			// on.
			if (StringUtils.isNotBlank(prompt)) {
				options
					.showExtraButton(true)
					.extraButtonText("Ask AI Helper")
					.onExtraButton(() -> {
						String exceptionType = "NONE";
						if (ErrorDialogInfo.throwable() != null) {
							exceptionType = ErrorDialogInfo.throwable().getClass().getSimpleName();
						}
						Telemetry.INSTANCE.logAiHelperGlobalCommonErrorExplanationClicked(exceptionType);
						sendToAiHelper(prompt);
					});
			}
		}

		if (ErrorDialogInfo.throwable() != null) {
			// With a throwable, the shown message and details come from ErrorMessages.describe on
			// brief and cause, and the stored text is not shown. Without one, the text is shown
			// with no details.
			BaseDialog baseDialog = ErrorMessages.describe(ErrorDialogInfo.brief(), ErrorDialogInfo.throwable());
			options.details(baseDialog.getDetails());
			return DialogRunner.open(ErrorDialogInfo.shell(), ErrorDialogInfo.title(), baseDialog.getMessage(), options);
		}

		return DialogRunner.open(ErrorDialogInfo.shell(), ErrorDialogInfo.title(), ErrorDialogInfo.text(), options);
	}

	/**
	 * A null supplier, a null payload or any Throwable thrown by the supplier all yield an empty
	 * payload; the failure is only logged as a warning, so the error dialog still opens.
	 */
	private static AiHelperPayload resolvePayload(PayloadSupplier supplier) {
		if (supplier == null) {
			return AiHelperPayload.empty();
		}

		try {
			AiHelperPayload payload = supplier.payload();
			return payload == null ? AiHelperPayload.empty() : payload;
		} catch (Throwable throwable) {
			Logger.warn(throwable);
			return AiHelperPayload.empty();
		}
	}

	private static AiHelperPayload resolvePayloadIfEnabled(PayloadSupplier supplier) {
		// Suppliers are invoked only when the AI helper is enabled.
		if (!isAiHelperEnabled()) {
			return AiHelperPayload.empty();
		}
		return resolvePayload(supplier);
	}

	private static ErrorDialogInfo createErrorInfo(Shell shell, String title, String text, String details, Throwable throwable, PayloadSupplier supplier) {
		return new ErrorDialogInfo(shell, title, text, details, throwable, resolvePayloadIfEnabled(supplier));
	}

	private static boolean isAiHelperEnabled() {
		// Both conditions are needed: an AppWindow instance must exist and the global AI helper
		// flag must be on.
		return AppWindow.getInstance() != null && FeatureFlag.AI_HELPER_GLOBAL.isEnabled();
	}

	private static String buildAiPrompt(ErrorDialogInfo ErrorDialogInfo) {
		// The empty result for null info, like a blank builder result, keeps the AI button from
		// being added.
		if (ErrorDialogInfo == null) {
			return "";
		}

		AiHelperPrompt prompt = new AiHelperPrompt(
						ErrorDialogInfo.title(),
						ErrorDialogInfo.brief(),
						ErrorDialogInfo.text(),
						ErrorDialogInfo.throwable(),
						ErrorDialogInfo.payload());
		return AiHelperPromptBuilder.build(prompt);
	}

	private static void sendToAiHelper(String prompt) {
		// These checks run again at click time, because the flag or the window can change while
		// the dialog is open.
		if (StringUtils.isBlank(prompt)) {
			return;
		}
		if (!isAiHelperEnabled()) {
			return;
		}
		AppWindow appWindow = AppWindow.getInstance();
		if (appWindow == null) {
			return;
		}
		appWindow.openAssistant(new AiHelperRequest(prompt, "error_dialog"));
	}
	
	public static int showExceptionDialog(Shell theShell, String theTitle, ExceptionInfo theException) {
		// A null ExceptionInfo becomes an error with null brief and cause. One without a throwable
		// goes through the unlogged payload path. Otherwise its text, brief, throwable and
		// supplier are logged and shown.
		if (theException == null) {
			return showErrorWithThrowable(theShell, theTitle, null, (Throwable) null);
		}

		if (theException.throwable() == null) {
			return showErrorWithPayload(theShell, theTitle, theException.brief(), theException.payloadSupplier());
		}

		return reportError(createErrorInfo(theShell, theTitle, theException.text(), theException.brief(),
						theException.throwable(), theException.payloadSupplier()));
	}

	public static int showWarningWithThrowable(Shell theShell, String theTitle, String theBrief, Throwable theCause) {
		// The brief is formatted with the cause and shown as a warning-severity dialog; unlike the
		// error helpers, nothing is logged or reported.
		return showSeverityDialog(theShell, Severity.WARNING, theTitle, ErrorMessages.format(theBrief, theCause));
	}

	public static void showWarningMessage(Shell theShell, String theTitle, String theBrief) {
		// Both this and the three-argument showWarning pass true, so they take the severity dialog
		// path.
		showWarning(theShell, theTitle, theBrief, true);
	}

	public static void showWarning(Shell theShell, String theTitle, String theBrief) {
		showWarning(theShell, theTitle, theBrief, true);
	}

	/**
	 * Yes/no question; true for yes.
	 */
	public static boolean confirm(Shell theShell, String theTitle, String theMessage) {
		return confirmYesNo(theShell, theTitle, theMessage);
	}

	public static void showWarning(Shell theShell, String theTitle, String theBrief, boolean b) {
		// True uses DialogRunner through showSeverityDialog, which skips disposed shells. False
		// opens the JFace warning directly, without that check.
		if (b) {
			showSeverityDialog(theShell, Severity.WARNING, theTitle, theBrief);
		} else {
			MessageDialog.openWarning(theShell, theTitle, theBrief);
		}
	}

	public static void showInfoMessage(Shell parentShell, String title, String message) {
		// A disposed parent shell makes this a no-op.
		if (SwtUtils.isDisposed(parentShell)) {
			return;
		}

		MessageDialog.openInformation(parentShell, title, message);
		SwtUtils.restoreFocus(parentShell);
	}

	// Simple yes/no question
	public static boolean confirmYesNo(Shell theShell, String theTitle, String theMessage) {
		// Yes is index 0, so only Yes gives true; No or closing the dialog gives false.
		return showMessageDialog(theShell, theTitle, theMessage, MessageDialog.QUESTION,
						new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0) == 0;
	}

	// Yes/No/Cancel question; null when cancelled or closed
	public static Boolean askYesNoCancel(Shell theShell, String theTitle, String theMessage) {
		int result = showMessageDialog(theShell, theTitle, theMessage, MessageDialog.QUESTION_WITH_CANCEL,
						new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL}, 0);

		SwtUtils.restoreFocus(theShell);

		// Index 0 maps to TRUE and 1 to FALSE; Cancel (2) or a dismissed dialog maps to null.
		if (result == 0) {
			return true;
		}
		if (result == 1) {
			return false;
		}

		return null;
	}

	// Simple OK/Cancel confirmation
	public static boolean confirmOk(Shell theShell, String theTitle, String theMessage) {
		return showMessageDialog(theShell, theTitle, theMessage, MessageDialog.CONFIRM,
						new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0) == 0;
	}

	/** Displays a confirmation prompt whose first button uses the provided label instead of OK. */
	public static boolean confirmWithLabel(Shell theShell, String theTitle, String theMessage, String theLabel) {
		return showLabelledDialog(theShell, theTitle, theMessage, theLabel, MessageDialog.CONFIRM);
	}

	/** Displays a warning-style prompt that uses the provided label instead of OK. */
	public static boolean confirmWithPrompt(Shell theShell, String theTitle, String theMessage, String theLabel) {
		return showLabelledDialog(theShell, theTitle, theMessage, theLabel, MessageDialog.WARNING);
	}

	private static boolean showLabelledDialog(
					Shell theShell,
					String theTitle,
					String theMessage,
					String theLabel,
					int theKind) {
		// The caller's label is button 0, so only that button gives true; Cancel or closing gives
		// false.
		int result = showCustomMessageDialog(theShell, theTitle, theMessage, theKind,
						new String[]{theLabel, IDialogConstants.CANCEL_LABEL}, 0, null);
		return result == 0;
	}

	/**
	 * Returns an area function for the custom dialog helpers. Its argument is cast to Composite,
	 * and it builds a wrapping SWT Link that grabs horizontal space, so long text wraps to the
	 * dialog width before SwtUtils.enableLinks is applied.
	 */
	public static Function createLinkContent(String theLink) {
		return parent -> {
			Composite composite = new Composite((Composite) parent, SWT.NONE);
			composite.setLayout(GridLayoutBuilder.fillDefaults().create());

			Link link = new Link(composite, SWT.WRAP);
			link.setLayoutData(GridDataBuilder.swtDefaults()
							.align(4, 1)
							.grab(true, false)
							.create());
			link.setText(theLink);
			SwtUtils.enableLinks(link);

			return composite;
		};
	}
}
