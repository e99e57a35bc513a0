/*
 * Builds the no-active-license panel, used both as a wizard page and, through buildPanel, inside
 * NoActiveLicenseDialog. buildPanel lays out a warning header, then a column of rows that link to
 * support, purchase and the community edition, plus a logout link whose effect the caller
 * supplies. As a wizard page, buildControls supplies an action that logs out, refreshes the
 * license state, restarts the app window and returns to the EULA page. The page reports the Finish
 * step and has no next page.
 */
package t3.eldanex.gui.activation;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

import app.eldanex.gui.AppWindow;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.wizard.WizardContainer;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * A page to display No-active license state
 */
public class NoLicensePage extends AbstractActivationPage {
    public NoLicensePage(String name) {
        super(name);
    }

    @Override
    void buildControls(Composite container) {
        // The session is ended before the license state is refreshed, and the app restart comes
        // after both.
        buildPanel(container, () -> {
             InfoProviderRegistry.getProvider().logUserOut();
             AppRuntime.refreshLicenseState();

             AppWindow appWindow = AppWindow.getInstance();
             // When no app window exists the restart is skipped, and the wizard still returns to
             // the previous page.
             if(appWindow != null) {
                 appWindow.restartApp();
             }
             // getPreviousPage returns the EULA page, and the cast below requires the container to
             // be a WizardContainer.
             IWizardPage activationPage = getPreviousPage();
             if(activationPage != null) {
                 ((WizardContainer) getContainer()).showPage(activationPage);
             }
        });
    }

    /**
     * Builds a panel with license-state explanation, based on a supplied logout action
     * @param container parent composite
     * @param onLogoutAction logout action
     * @return a created panel composite
     */
    public Composite buildPanel(Composite container, Runnable onLogoutAction){
        Composite page = new Composite(container, SWT.WRAP);
        // Two columns put the warning icon on the left and stack the title and description on the
        // right.
        page.setLayout(GridLayoutBuilder.builderCompact()
                                        .margins(20, 20, 20, 20)
                                        .padding(0, 0)
                                        .spacing(20, 15)
                                        .numColumns(2)
                                        .build());
        page.setLayoutData(GridDataBuilder.builder()
                                          .grab(true, false)
                                          .build());

        Label warningLabel = new Label(page, SWT.NONE);
        // span(1, 3) lets the icon fill the first column across three rows, so the title and
        // description sit beside it in the second column.
        warningLabel.setLayoutData(GridDataBuilder.fixedBuilder()
                                                  .align(SWT.CENTER, SWT.BEGINNING)
                                                  .span(1,3)
                                                  .build());
        warningLabel.setImage(IconRegistry.get(IconKey.WarningBig));

        Label title = new Label(page, SWT.WRAP);
        title.setLayoutData(GridDataBuilder.builder()
                                           .grab(true, false)
                                           .build());
        title.setText("No active license detected");
        title.setFont(FontSettings.getFont(FontKey.IN_APP_REGISTRATION_DIALOG_TITLE_FONT, SwtUtils.getDisplay()));

        Link statusDescription = new Link(page, SWT.WRAP);
        statusDescription.setLayoutData(GridDataBuilder.builder()
                                                       .grab(true, false)
                                                       .build());
        // The Link holds no anchor, so this line is plain text.
        statusDescription.setText("You currently have no active DataForge license.");

        // The action rows go into a composite created on container, not on page. They therefore
        // sit below the header as its sibling, and the returned composite holds only the header. A
        // caller such as NoActiveLicenseDialog gets the header back while the rows still appear in
        // the same parent.
        Composite behaviourWrapper = new Composite(container, SWT.NONE);
        behaviourWrapper.setLayout(GridLayoutBuilder.builderCompact()
                                                    .margins(20, 20, 0, 0)
                                                    .verticalSpacing(10)
                                                    .numColumns(1)
                                                    .build());
        behaviourWrapper.setLayoutData(GridDataBuilder.builder()
                                                      .grab(true, false)
                                                      .build());
        // Rows appear in call order: support, purchase, community edition, then logout.
        addSupportRow(behaviourWrapper);
        addPurchaseRow(behaviourWrapper);
        addCommunityRow(behaviourWrapper);
        addLogoutRow(onLogoutAction, behaviourWrapper);
        return page;
    }

    /**
     * The logout anchor has no href, so its only behaviour comes from the selection listener,
     * which runs onLogoutAction when that is not null.
     */
    private void addLogoutRow(Runnable onLogoutAction, Composite container) {
        Composite logoutWrapper = new Composite(container, SWT.NONE);
        logoutWrapper.setLayout(GridLayoutBuilder.builderCompact()
                                                 .padding(0, 0)
                                                 .horizontalSpacing(10)
                                                 .numColumns(2)
                                                 .build());
        Label logoutIcon = new Label(logoutWrapper, SWT.NONE);
        logoutIcon.setImage(IconRegistry.get(IconKey.LogOut));
        logoutIcon.setLayoutData(GridDataBuilder.builder()
                                                .grab(true, false)
                                                .align(SWT.BEGINNING, SWT.BEGINNING)
                                                .build());
        Link logoutLink = new Link(logoutWrapper, SWT.WRAP);
        // The app's display name is read once, when the row is built.
        logoutLink.setText("<a>Log out and re-activate " + AppRuntime.getDisplayName() + "</a>");
        logoutLink.setLayoutData(GridDataBuilder.builder()
                                                .align(SWT.FILL, SWT.CENTER)
                                                .grab(true, false)
                                                .build());
        logoutLink.addSelectionListener(new RunnableSelectionListener(this, onLogoutAction));
    }

    /**
     * Adds text information about a free community edition with the link.
     *
     * @param behaviour parent wrapper composite
     */
    private void addCommunityRow(Composite behaviour) {
        // The href comes from the configured community edition URL, and the link text is the whole
        // sentence.
        String communityDescription = "<a href=\"" + AppConfig.communityEditionUrl + "\">Download the non-commercial " +
                                      "DataForge Community Edition</a>";

        addLinkRow(behaviour, IconKey.Download_BW, communityDescription);
    }

    /**
     * Adds text information about buying a new license with the link.
     *
     * @param behaviour parent wrapper composite
     */
    private void addPurchaseRow(Composite behaviour) {
        // The href comes from the configured purchase URL.
        String purchaseDescription = "<a href=\"" + AppConfig.purchaseUrl + "\">Purchase a new license</a>";
        addLinkRow(behaviour, IconKey.Purchase, purchaseDescription);
    }

    /**
     * Adds text information about contacting customer support with the link.
     *
     * @param behaviour parent wrapper composite
     */
    private void addSupportRow(Composite behaviour) {
        // The href comes from the configured support URL.
        String supportDescription = "<a href=\"" + AppConfig.supportUrl + "\">Contact support</a>";
        addLinkRow(behaviour, IconKey.Link, supportDescription);
    }

    /**
     * Build a generic link row which contains an icon and a link.
     *
     * @param behaviour parent wrapper composite
     * @param iconKey icon key
     * @param description html-formatted text
     */
    private void addLinkRow(Composite behaviour, IconKey iconKey, String description) {
        // Each row is a two-column grid: the icon at the top left, and the link filling the rest
        // and centered vertically.
        Composite supportWrapper = new Composite(behaviour, SWT.NONE);
        supportWrapper.setLayout(GridLayoutBuilder.builderCompact()
                                                 .padding(0, 0)
                                                 .horizontalSpacing(10)
                                                 .numColumns(2)
                                                 .build());
        Label supportIcon = new Label(supportWrapper, SWT.NONE);
        supportIcon.setImage(IconRegistry.get(iconKey));
        supportIcon.setLayoutData(GridDataBuilder.builder()
                                                 .grab(true, false)
                                                 .align(SWT.BEGINNING, SWT.BEGINNING)
                                                 .build());
        Link supportLink = new Link(supportWrapper, SWT.NONE);
        supportLink.setText(description);
        supportLink.setLayoutData(GridDataBuilder.builder()
                                                 .align(SWT.FILL, SWT.CENTER)
                                                 .grab(true, false)
                                                 .build());
        // Link styling is applied to these href rows; the logout row is built separately and does
        // not get it.
        SwtUtils.applyLinkStyle(supportLink);
    }

    @NotNull
    @Override
    public ActivationStep getStep() {
        // Reports the Finish step; Back leads to the EULA page, and there is no next page.
        return ActivationStep.Finish;
    }

    @Override
    public IWizardPage getPreviousPage() {
        return getActivationWizard().eulaPage;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
