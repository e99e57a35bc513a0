/*
 * JFace dialog whose title, text and buttons are set before open, though the title and content
 * also update a dialog that is already open. createDialogArea builds a monospace text field that
 * fills the area, and createButtonsForButtonBar turns the added labels into buttons whose ids are
 * their indexes. buttonPressed then captures the text and closes with that id as the return code.
 */
package t3.utils.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Resizable dialog that lets the user edit a query text; open() returns the index of the pressed button
 * (buttons are numbered in the order they were added), or -1 when the window is closed.
 */
public class QueryDialog extends Dialog
{
	private static final Point DEFAULT_SIZE = new Point(640, 480);

	private final int width;
	private final int height;
	private final List<String> buttonLabels = new ArrayList<>();

	private String title = "";
	private String content = "";
	private String result;
	private Text text;

	/**
	 * A width or height of 0 or less takes the default size.
	 */
	public QueryDialog(Shell parent, int width, int height)
	{
		super(parent);
		this.width = width;
		this.height = height;
		// RESIZE and MAX are added to the inherited shell style so the user can enlarge the text
		// area.
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX);
	}

	public void setTitle(String title)
	{
		this.title = title == null ? "" : title;
		// Before open the shell doesn't exist yet; configureShell applies the stored title at that
		// point.
		if (getShell() != null && !getShell().isDisposed())
			getShell().setText(this.title);
	}

	public void addButton(String label)
	{
		buttonLabels.add(label);
	}

	public void setContent(String content)
	{
		this.content = content == null ? "" : content;
		if (text != null && !text.isDisposed())
			text.setText(this.content);
	}

	/**
	 * The edited text as it was when a button was pressed; null if the dialog was closed otherwise.
	 */
	public String getResult()
	{
		return result;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		text = new Text(area, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setFont(JFaceResources.getTextFont());
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText(content);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// The first button is made the default, so Enter presses it.
		for (int i = 0; i < buttonLabels.size(); i++)
			createButton(parent, i, buttonLabels.get(i), i == 0);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// The text is read before close disposes the widget.
		result = text.getText();
		setReturnCode(buttonId);
		close();
	}

	@Override
	protected void handleShellCloseEvent()
	{
		// Closing with the window's close box returns -1 and leaves result null.
		setReturnCode(-1);
		close();
	}

	@Override
	protected Point getInitialSize()
	{
		Point size = super.getInitialSize();
		// Example: width 0 with a computed width of 500 gives 640, and width 800 gives 800
		// whatever the computed size is.
		return new Point(width > 0 ? width : Math.max(size.x, DEFAULT_SIZE.x), height > 0 ? height : Math.max(size.y, DEFAULT_SIZE.y));
	}
}
