package app.searchindex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

import t3.utils.swt.SwtUtils;

/**
 * Shows a validation message on a control as a highlighted background and
 * tool-tip. The message appears once the user has modified or left the
 * control, or right away when requested; otherwise the control's original
 * tool-tip is restored.
 */
final class ErrorHighlighter
{
	private final Control	control;
	private final String	defaultToolTip;
	
	private String	message;
	/**
	 * activated turns true on the first modify or focus-out and is never reset.
	 */
	private boolean activated, invalid;
	
	
	
	/**
	 * Wires the listeners on the given control, capturing its default
	 * tool-tip so it can be restored when no error is shown.
	 */
	static ErrorHighlighter attach(Control control)
	{
		return new ErrorHighlighter(control);
	}
	
	private ErrorHighlighter(Control control)
	{
		this.control		= control;
		// The tool-tip is captured once at attach time and restored whenever no error is
		// highlighted.
		this.defaultToolTip	= control.getToolTipText();
		
		control.addListener(SWT.Modify,   _ -> onControlEvent());
		control.addListener(SWT.FocusOut, _ -> onControlEvent());
	}
	
	/**
	 * Sets the error message to display for the field ({@code null} for none)
	 * and whether it is shown even before the user has modified or left the
	 * field.
	 */
	void setMessage(String message, boolean invalid)
	{
		this.message 	= message;
		this.invalid 	= invalid;
		
		applyState();
	}

	private void onControlEvent()
	{
		activated = true;
		
		applyState();
	}
	
	
	/**
	 * Applies the current message to the control: highlighted background
	 * and message tool-tip when an error is shown, otherwise the default
	 * tool-tip and cleared background.
	 */
	private void applyState()
	{
		// A listener or setMessage call may arrive after disposal.
		if (SwtUtils.isDisposed(control))
			return;
		
		if (isHighlighted())
		{
			control	.setBackground(SearchColors.invalidBackgroundColor());
			control	.setToolTipText(message);
		}
		else
		{
			control	.setBackground(null);
			control	.setToolTipText(defaultToolTip);
		}
	}

	private boolean isHighlighted()
	{
		// A message is required. It shows once the user has touched the control, or right away
		// when invalid is set.
		return message != null && (activated || invalid);
	}
}
