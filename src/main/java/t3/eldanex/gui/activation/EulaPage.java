/*
 * Builds the licence agreement page and gates Next on its check box: the box starts ticked when
 * the stored acceptance matches the current agreement checksum, every toggle asks the container to
 * recompute its buttons, and submitActivationCode stores the checksum. The page always leads to
 * the connectivity check page and has none before it. Its volatile pollRequest is the shared slot
 * in which the wizard keeps the current sign-in round.
 */
package t3.eldanex.gui.activation;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.eula.EulaLoader;
import t3.utils.settings.session.ProductSession;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * First activation page: the licence agreement, which must be accepted to go on. It also holds
 * the pending browser sign-in request that the login page waits on.
 */
public class EulaPage extends AbstractActivationPage {

    /**
     * The current round of the browser sign-in (issuing the request, then each poll of the
     * server); null while no sign-in runs.
     */
    public volatile CompletableFuture<Boolean> pollRequest;

    private Button acceptButton;

    public EulaPage(String pageName) {
        super(pageName);
    }

    @Override
    void buildControls(Composite panelParent) {
        Composite composite = new Composite(panelParent, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().spacing(SWT.DEFAULT, 10).margins(30, 30, 30, 10).build());
        composite.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        Label title = SwtUtils.createWrappedText(composite, false);
        title.setText("License agreement");
        title.setFont(getTitleFont());

        EulaLoader.getInstance().createEulaControl(composite);

        acceptButton = new Button(composite, SWT.CHECK);
        acceptButton.setText("I accept the terms of the license agreement");
        // Acceptance is stored per checksum, so a changed agreement text starts unticked and must
        // be accepted again.
        acceptButton.setSelection(ProductSession.getInstance().isEulaAccepted(EulaLoader.getInstance().getChecksum()));
        // updateButtons calls canFlipToNextPage again, which reads the box.
        acceptButton.addListener(SWT.Selection, e -> getContainer().updateButtons());
    }

    @Override
    public boolean canFlipToNextPage() {
        // False before the controls are built or after they are disposed.
        return acceptButton != null && !acceptButton.isDisposed() && acceptButton.getSelection();
    }

    /**
     * Records the acceptance of this agreement text when the user goes on.
     */
    @Override
    public boolean submitActivationCode() {
        ProductSession.getInstance().setEulaAccepted(EulaLoader.getInstance().getChecksum());
        return true;
    }

    @Nonnull
    @Override
    public ActivationStep getStep() {
        return ActivationStep.Eula;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // The first page has no way back.
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        // Fixed successor, independent of the order in which the pages were added.
        return getActivationWizard().getStartedPage;
    }
}
