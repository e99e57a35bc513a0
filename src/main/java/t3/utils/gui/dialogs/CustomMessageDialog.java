/*
 * Message dialog that shows the question icon for question and confirm kinds and positions itself
 * relative to its parent shell. It lays out buttons in a platform-dependent order with the default
 * button created last, and remembers each button by its label for getButton. A caller may pass a
 * factory that builds the message control; without one, the standard message label is used. When a
 * factory is given, createMessageArea rebuilds the image and message columns itself, so the
 * factory's control gets the same width rules as the standard message.
 */
package t3.utils.gui.dialogs;

import java.util.HashMap;
import java.util.function.Function;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.Platform;
import t3.utils.swt.SwtUtils;

public class CustomMessageDialog extends MessageDialog {
    /**
     * When null, createMessageArea falls back to MessageDialog's own label.
     */
    private final Function<Composite, Control> messageAreaFactory;
    private final int messageType;
    /**
     * Filled by createButton. With duplicate labels, only the button created last stays reachable
     * through getButton.
     */
    private final HashMap<String, Button> buttonsByLabel = new HashMap<>();

    public CustomMessageDialog(final Shell parentShell, final String dialogTitle, final Image image,
            final String message, final int kind, final String[] buttonLabels, final int defaultIndex) {
        this(parentShell, dialogTitle, image, message, kind, buttonLabels, defaultIndex, null);
    }

    public CustomMessageDialog(final Shell parentShell, final String dialogTitle, final Image image,
            final String message, final int kind, final String[] buttonLabels,
            final int defaultIndex, final Function<Composite, Control> messageAreaFactory) {

        super(parentShell, dialogTitle, image, message, kind, buttonLabels, defaultIndex);
        this.messageAreaFactory = messageAreaFactory;
        messageType = kind;

    }

    @Override
    public Image getImage() {
        // QUESTION, QUESTION_WITH_CANCEL and CONFIRM use the question icon; other kinds keep
        // MessageDialog's choice.
        switch (messageType) {
            case QUESTION:
            case QUESTION_WITH_CANCEL:
            case CONFIRM:
                return getQuestionImage();
            default:
                return super.getImage();
        }
    }

    @Override
    protected void configureShell(final Shell newShell) {
        super.configureShell(newShell);
        // Positioning runs after super.configureShell, so the shell is already set up when it is
        // placed.
        SwtUtils.placeRelativeTo(getParentShell(), newShell);
    }

    /**
     * Creates the buttons in platform order. The default button is created
     * last and the buttons following it are then moved behind it.
     */
    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        final String[] buttonLabels = getButtonLabels();
        final int defaultIdx = getDefaultButtonIndex();

        // True only on Windows. In that case buttons are created in ascending label order;
        // otherwise they are created in descending order.
        final boolean linuxStyle = Platform.isWindows();
        final Button[] buttons = new Button[buttonLabels.length];

        final int incrementer = linuxStyle ? 1 : -1;
        int i = linuxStyle ? 0 : buttonLabels.length - 1;

        // Creates every non-default button in the chosen direction. Example with labels [Yes, No,
        // Cancel], default 0, ascending: No, then Cancel.
        while (linuxStyle ? i < buttonLabels.length : i >= 0) {
            if (i != defaultIdx) {
                // the default button gets created after the others
                buttons[i] = createButton(parent, i, buttonLabels[i], false);
            }
            i += incrementer;
        }

        // A negative default index means no default button, so nothing is created last and nothing
        // is reordered.
        if (defaultIdx >= 0) {
            // the default button gets created last
            createButton(parent, defaultIdx, buttonLabels[defaultIdx], true);
            // Now reorder the buttons for default behavior
            if (defaultIdx >= 0) {
                // Moves each button that lies after the default, in the creation direction, to the
                // end. Ascending example with default 0: No, then Cancel go last, giving Yes, No,
                // Cancel. Descending example with default 1: creation gives Cancel, Yes, No; Yes
                // then moves last, giving Cancel, No, Yes.
                int btnIdx = linuxStyle ? defaultIdx + 1 : defaultIdx - 1;
                while (linuxStyle ? btnIdx < buttonLabels.length : btnIdx >= 0) {
                    final Button reorderedBtn = buttons[btnIdx];
                    // moveBelow(null) puts the control at the bottom of the sibling order, which
                    // is also the last cell in the bar's layout.
                    reorderedBtn.moveBelow(null);
                    btnIdx += incrementer;
                }
            }
        }
    }

    @Override
    protected Button createButton(final Composite parent, final int id, final String label,
            final boolean defaultButton) {
        final Button btn = super.createButton(parent, id, label, defaultButton);
        // Every button made through this method, including those from createButtonsForButtonBar,
        // is recorded here.
        buttonsByLabel.put(label, btn);
        return btn;
    }

    public Button getButton(final String label) {
        return buttonsByLabel.get(label);
    }

    @Override
    protected Control createMessageArea(final Composite composite) {
        if (null == messageAreaFactory) {
            return super.createMessageArea(composite);
        }

        // create image
        final Image image = getImage();
        // Rebuilds the icon column that the standard message area would create, using the
        // inherited imageLabel field.
        if (image != null) {
            imageLabel = new Label(composite, SWT.NULL);
            image.setBackground(imageLabel.getBackground());
            imageLabel.setImage(image);
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.BEGINNING).applyTo(imageLabel);
        }

        // create message
        final Composite subComposite = new Composite(composite, SWT.NONE);
        GridLayoutFactory.fillDefaults().applyTo(subComposite);
        final GridData gd = GridDataFactory.fillDefaults().create();

        // without an image the message area spans one more column
        if (image == null) {
            // With no image, the message cell's span goes from 1 to 2, so it also takes the column
            // the icon would have used.
            gd.horizontalSpan++;
        }
        subComposite.setLayoutData(gd);

        // The factory gets subComposite as parent, and the control it returns receives grid layout
        // data, so it has to be a direct child of subComposite.
        final Control messageControl = messageAreaFactory.apply(subComposite);
        // Fills horizontally with a minimum width of MINIMUM_MESSAGE_AREA_WIDTH dialog units
        // converted to pixels.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
                .hint(convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH), SWT.DEFAULT)
                .applyTo(messageControl);

        return composite;
    }

}
