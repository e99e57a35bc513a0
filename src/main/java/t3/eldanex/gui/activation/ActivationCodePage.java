/*
 * Lets the user type or paste an activation code and submit it asynchronously to the wizard's
 * activation client. Typing hides the error and re-evaluates the wizard buttons; Next is enabled
 * only while the field is non-empty and no submission is in flight. On success the completion
 * callback marks the login page as ready and activated, refreshes license state, restarts the app
 * and, if this page is still showing, moves on to the result page; on failure it shows the error
 * label and logs the throwable.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.AppRuntime;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class ActivationCodePage extends AbstractActivationPage
{
    /**
     * Package-visible so PasteSelectionAdapter can write clipboard text into it.
     */
    Text codeText;
    private CLabel errorLabel;
    private Composite codeComposite;
    /**
     * True from the start of a submission until its future completes; it keeps Next disabled to
     * prevent a second submission.
     */
    private boolean submitting = false;

    public ActivationCodePage(String pageName)
    {
        super(pageName);
    }

    @Override
    void buildControls(Composite panelParent)
    {
        codeComposite = new CodeComposite(panelParent, SWT.NONE);
        codeComposite.setLayout(GridLayoutBuilder.create().margins(30, 30, 30, 0).spacing(0, 15).build());
        codeComposite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        Label name = SwtUtils.createWrappedText(codeComposite, false);
        name.setText("I am asked to type an activation code");
        name.setFont(getTitleFont());

        Label label = SwtUtils.createWrappedText(codeComposite, false);
        label.setText("To complete your activation, please type the activation code displayed "
            + "in your browser window in the box below, then click Next to continue.");

        Composite codeInput = new Composite(codeComposite, SWT.NONE);
        codeInput.setLayout(GridLayoutBuilder.create().columns(2).build());
        codeInput.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        WidgetFactory2 widgetFactory = WidgetFactory2.TEXT;
        codeText = (Text)widgetFactory.create(codeInput);
        codeText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // This listener uses errorLabel, which is only assigned further down, so the field's text
        // must not change before the label exists.
        codeText.addModifyListener(e ->
        {
            errorLabel.setVisible(false);
            getActivationWizard().getContainer().updateButtons();
        });

        ToolBar pasteToolbar = (ToolBar)WidgetFactory2.TOOL_BAR.create(codeInput);
        ToolItem pasteButton = new ToolItem(pasteToolbar, SWT.PUSH);
        pasteButton.setImage(IconRegistry.getImage(IconKey.Paste));
        pasteButton.setToolTipText("Paste");
        // Pasting replaces the field's text, which fires the modify listener above just as typing
        // does.
        pasteButton.addSelectionListener(new PasteSelectionAdapter(this));

        errorLabel = new CLabel(codeComposite, SWT.NONE);
        errorLabel.setImage(IconRegistry.getImage(IconKey.Warning));
        errorLabel.setText("Sorry, something went wrong."
            + "\n" + "Please try to sign in again or contact support.");
        errorLabel.setForeground(getShell().getDisplay().getSystemColor(SWT.COLOR_RED));
        // Hidden until a submission fails; any edit or new submission hides it again.
        errorLabel.setVisible(false);
    }

    @Override
    public void refresh()
    {
        // Forces a deep relayout so that wrapped labels and a toggled error label are resized
        // before the base refresh runs.
        codeComposite.layout(true, true);
        super.refresh();
    }

    @Override
    public boolean canFlipToNextPage()
    {
        // Example: an empty field, or any text while a submission is pending, gives false and
        // disables Next.
        return !codeText.getText().isEmpty() && !submitting;
    }

    @Nonnull
    @Override
    public ActivationStep getStep()
    {
        return ActivationStep.LoginPage;
    }

    @Override
    public boolean submitActivationCode()
    {
        // Set before updateButtons so that the refresh already sees the in-flight state and
        // disables Next.
        submitting = true;
        errorLabel.setVisible(false);
        getActivationWizard().getContainer().updateButtons();
        getActivationWizard()
            .getActivationClient()
            .activateWithCode(codeText.getText().trim())
            .whenComplete(($, throwable) ->
            {
                // Runs for both outcomes, so the submitting flag is always cleared and the buttons
                // re-enabled, even when activation fails.
                SwtUtils.runOnDisplay(() ->
                {
                    submitting = false;
                    getActivationWizard().getContainer().updateButtons();
                });

                if (throwable != null)
                {
                    SwtUtils.runOnDisplayLater(() ->
                    {
                        errorLabel.setVisible(true);
                    });
                    Logger.warn(throwable);
                }
                else
                {
                    SwtUtils.runOnDisplayLater(() ->
                    {
                        // Flags the login page as finished, so the rest of the wizard can treat
                        // login as done.
                        getActivationWizard().loginPage.ready = true;
                        getActivationWizard().loginPage.activated = true;
                        AppRuntime.refreshLicenseState();

                        AppWindow.getInstance().restartApp();
                        // The navigation is skipped if the user has already left this page while
                        // the request was pending.
                        if (isCurrent())
                        {
                            IWizardPage nextPage = getNextPage();
                            if (nextPage != null)
                                getContainer().showPage(nextPage);
                        }
                    });
                }
            });

        // Returns false at once; the page change happens only later, from the completion callback.
        return false;
    }

    @Override
    public IWizardPage getPreviousPage()
    {
        // Back always goes to the login page, whatever page preceded this one in the wizard.
        return getActivationWizard().loginPage;
    }

    @Override
    public IWizardPage getNextPage()
    {
        return getActivationWizard().resultPage;
    }
}
