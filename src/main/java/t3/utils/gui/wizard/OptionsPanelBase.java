/*
 * Wizard dialog whose window style, size, position and button bar are set from constructor
 * arguments and setters before it opens. The constructors adjust the shell style bits and fields.
 * The size and location setters are read back by getInitialSize and getInitialLocation when the
 * shell opens. createContents and createButtonsForButtonBar apply maximizing, the finish label and
 * the hidden button bar once the widgets exist. finishPressed is routed through runFinish so
 * subclasses can wrap or replace the finishing step.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.modal.ModalDialog;

/**
 * The program's wizard dialog. It can hide its button bar, take a fixed size and location, open
 * maximized or centred on its parent, and names its finish button after the wizard's
 * {@link WizardPageBase#getFinishLabel()}. Finishing goes through {@link #runFinish()}.
 */
public class OptionsPanelBase extends ThemedWizardDialog implements WizardContainer, ModalDialog {

    /**
     * Filled from the inherited button bar in createButtonsForButtonBar; null before the buttons
     * are created.
     */
    protected Button backButton;
    protected Button nextButton;
    protected Button finishButton;

    /**
     * When false, the whole button bar is hidden as soon as it is built.
     */
    private final boolean showButtons;
    private boolean resizable = true;
    private boolean maximized;
    private boolean centred;
    /**
     * Null until setSize or setLocation is called, and null means the inherited computation is
     * used.
     */
    private Point size;
    private Point location;

    public OptionsPanelBase(final Shell parentShell, final IWizard wizard) {
        this(parentShell, wizard, true);
    }

    public OptionsPanelBase(final Shell parentShell, final IWizard wizard, final boolean showButtons) {
        super(parentShell, wizard);
        this.showButtons = showButtons;
    }

    public OptionsPanelBase(final Shell parentShell, final IWizard wizard, final WizardOptions options,
            final boolean showButtons) {
        this(parentShell, wizard, showButtons);
    }

    /**
     * @param showInfo        whether the help button is shown
     * @param showMaximize    whether the window can be maximized
     * @param multipleWindows whether other windows stay usable while the wizard is open
     */
    public OptionsPanelBase(final Shell parentShell, final IWizard wizard, final WizardOptions options,
            final boolean showInfo, final boolean showMaximize, final boolean multipleWindows) {
        this(parentShell, wizard, true);
        setHelpAvailable(showInfo);
        int style = getShellStyle();
        if (showMaximize) {
            // Adds a maximize box and a resizable border to the inherited style.
            style |= SWT.MAX | SWT.RESIZE;
        }
        if (multipleWindows) {
            // Clears every modality bit and sets MODELESS, so the program's other windows stay
            // usable while the dialog is open.
            style = style & ~(SWT.APPLICATION_MODAL | SWT.PRIMARY_MODAL | SWT.SYSTEM_MODAL) | SWT.MODELESS;
        }
        setShellStyle(style);
    }

    public OptionsPanelBase(final Shell parentShell, final IWizard wizard, final PanelConfig config,
            final boolean resizable, final boolean maximized, final boolean centred) {
        this(parentShell, wizard, true);
        this.resizable = resizable;
        this.maximized = maximized;
        this.centred = centred;
        // Removing RESIZE and MAX keeps the shell style in line with isResizable, which now
        // answers false.
        if (!resizable) {
            setShellStyle(getShellStyle() & ~(SWT.RESIZE | SWT.MAX));
        }
    }

    @Override
    protected boolean isResizable() {
        return resizable;
    }

    /**
     * Opens the dialog with this size instead of the computed one.
     */
    public void setSize(final int width, final int height) {
        size = new Point(width, height);
        // Before the shell exists, the size is only stored for getInitialSize; once the shell
        // exists, it is resized at once, and a disposed shell is left alone.
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setSize(size);
        }
    }

    /**
     * Opens the dialog at this location instead of the computed one.
     */
    public void setLocation(final int x, final int y) {
        location = new Point(x, y);
        if (getShell() != null && !getShell().isDisposed()) {
            getShell().setLocation(location);
        }
    }

    @Override
    protected Point getInitialSize() {
        return size != null ? size : super.getInitialSize();
    }

    @Override
    protected Point getInitialLocation(final Point initialSize) {
        // An explicit location wins over centring, and centring wins over the inherited placement.
        if (location != null) {
            return location;
        }
        if (centred && getParentShell() != null && !getParentShell().isDisposed()) {
            Rectangle parent = getParentShell().getBounds();
            // Centres on the parent's bounds; for example, a parent at (100, 50) sized 1000 by 800
            // with a 720 by 620 dialog gives (240, 140).
            return new Point(parent.x + (parent.width - initialSize.x) / 2, parent.y + (parent.height - initialSize.y) / 2);
        }
        return super.getInitialLocation(initialSize);
    }

    @Override
    protected Control createContents(final Composite parent) {
        Control contents = super.createContents(parent);
        // Maximizing only after the contents are built means the shell already exists when it is
        // called.
        if (maximized) {
            getShell().setMaximized(true);
        }
        return contents;
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        super.createButtonsForButtonBar(parent);
        // getButton returns null for any id the inherited bar did not create.
        backButton = getButton(IDialogConstants.BACK_ID);
        nextButton = getButton(IDialogConstants.NEXT_ID);
        finishButton = getButton(IDialogConstants.FINISH_ID);
        // Only wizards derived from WizardPageBase supply a finish label; other wizards keep the
        // inherited text.
        if (finishButton != null && getWizard() instanceof WizardPageBase) {
            finishButton.setText(((WizardPageBase) getWizard()).getFinishLabel());
        }
        if (!showButtons) {
            // Hiding the bar and excluding it from its GridData makes the layout give it no space
            // at all, rather than leaving an empty strip.
            parent.setVisible(false);
            if (parent.getLayoutData() instanceof org.eclipse.swt.layout.GridData) {
                ((org.eclipse.swt.layout.GridData) parent.getLayoutData()).exclude = true;
            }
        }
    }

    @Override
    protected void finishPressed() {
        // Overriding runFinish changes finishing without touching the button handling.
        runFinish();
    }

    /**
     * Finishes the wizard (and closes the dialog when the wizard accepts).
     */
    protected void runFinish() {
        super.finishPressed();
    }
}
