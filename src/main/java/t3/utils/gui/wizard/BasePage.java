/*
 * Gives the program's wizard pages a one-column composite to fill and a chain of content hooks.
 * createControl calls createPageContent, which by default calls createPageControls, which calls
 * buildContent, so a subclass overrides whichever level it needs and the levels below it are
 * skipped unless it calls super. Completeness is layered the same way: isPageComplete goes through
 * isComplete, isInputValid defaults to isComplete, and canProceed adds the need for a next page.
 * Making the page visible runs refresh, and createHeader is a helper a subclass may call from its
 * content hook to draw its own title block.
 */
package t3.utils.gui.wizard;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;

/**
 * Base of the program's wizard pages: the page's content is built into a composite by one of
 * createPageContent, createPageControls or buildContent; refresh runs each time the page is shown.
 */
public abstract class BasePage extends WizardPage {

    protected BasePage(final String pageName) {
        super(pageName);
    }

    @Override
    public void createControl(final Composite parent) {
        // The composite exists before any content hook runs and is registered with setControl only
        // after the hooks return, so hooks add their widgets to the given parent, and this
        // setControl replaces any control a hook set.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        createPageContent(composite);
        setControl(composite);
    }

    // Subclasses build their content in one of these; each default hands on to the next.

    public void createPageContent(final Composite parent) {
        createPageControls(parent);
    }

    protected void createPageControls(final Composite parent) {
        buildContent(parent);
    }

    protected void buildContent(final Composite parent) {
        // a page without content
    }

    @Override
    public boolean isPageComplete() {
        // Routing through isComplete lets a subclass change what the wizard's buttons see by
        // overriding isComplete alone.
        return isComplete();
    }

    /**
     * Whether the page's input allows finishing or going on.
     */
    public boolean isComplete() {
        // Reads the flag kept by WizardPage's setPageComplete, which is true until a subclass
        // clears it.
        return super.isPageComplete();
    }

    /**
     * Whether the input of the page's fields can be used; pages with fields of their own check
     * them on top of this.
     */
    public boolean isInputValid() {
        return isComplete();
    }

    /**
     * Whether Next may move on from this page now (asked when Next is pressed); a page that says
     * no may show the user why.
     */
    public boolean canProceed() {
        // False on the last page, where getNextPage returns null, even when the input is valid.
        return isInputValid() && getNextPage() != null;
    }

    /**
     * Why the page's input can't be used, or null when it can.
     */
    public String getValidationMessage() throws PageValidationException {
        return null;
    }

    @Override
    public void setVisible(final boolean visible) {
        // The page is made visible first so that refresh works on widgets already shown; hiding
        // the page does not refresh it.
        super.setVisible(visible);
        if (visible) {
            refresh();
        }
    }

    /**
     * Shows the wizard's current state in the page.
     */
    public void refresh() {
        // nothing to show by default
    }

    /**
     * Adds the page's own title and description above its content (in the look of the program's
     * dialog headers).
     */
    protected Control createHeader(final Composite parent, String title, String description) {
        Composite titleArea = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        // 14-pixel margins on every side and 3 pixels between the title and the description.
        layout.marginWidth = 14;
        layout.marginHeight = 14;
        layout.verticalSpacing = 3;
        titleArea.setLayout(layout);
        titleArea.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        Label titleLabel = new Label(titleArea, SWT.LEFT);
        titleLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
        // A null title or description is shown as empty text rather than being passed to setText.
        titleLabel.setText(title == null ? "" : title);
        titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        CLabel messageLabel = new CLabel(titleArea, SWT.NONE);
        messageLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_DESCRIPTION_FONT, Display.getDefault()));
        messageLabel.setText(description == null ? "" : description);
        messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Lays out the new area and all its descendants at once, so the labels take their fonts'
        // sizes straight away.
        titleArea.layout(true, true);
        return titleArea;
    }
}
