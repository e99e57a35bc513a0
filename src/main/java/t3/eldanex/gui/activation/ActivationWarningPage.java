/*
 * Builds a terminal activation page for an activation that succeeded with a warning. It shows an
 * icon beside a title and a support mail link, then a separator, then a notice whose wording
 * depends on whether the runtime license is a trial. buildControls lays out the widgets and takes
 * the notice text from buildTrialNotice. The navigation overrides return no previous or next page,
 * so the wizard offers no move away from here.
 */
package t3.eldanex.gui.activation;

import javax.annotation.Nonnull;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.AppConfig;
import app.utils.AppRuntime;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public class ActivationWarningPage extends AbstractActivationPage{

    public ActivationWarningPage(String pageName) {
        super(pageName);
    }

    @Override
    void buildControls(Composite container) {
        final Composite page = new Composite(container, SWT.NONE);

        //initialize page layout
        page.setLayout(GridLayoutBuilder.builder()
                                        .margins(30, 30, 30, 0)
                                        .spacing(0, 15)
                                        .build());
        // grab(true, false) lets the page widen with the container while keeping its natural
        // height.
        page.setLayoutData(GridDataBuilder.builder()
                                          .grab(true, false)
                                          .build());

        //build messages with icon
        final Composite messageWrapper = new Composite(page, SWT.NONE);
        // Two columns place the warning icon to the left of the message text.
        messageWrapper.setLayout(GridLayoutBuilder.builder()
                                                  .numColumns(2)
                                                  .build());
        messageWrapper.setLayoutData(GridDataBuilder.builder()
                                                    .grab(true, false)
                                                    .build());

        final Composite iconWrapper = new Composite(messageWrapper, SWT.NONE);
        iconWrapper.setLayout(GridLayoutBuilder.builder()
                                               .build());
        // Centered horizontally and pinned to the top, the icon stays level with the title when
        // the message text wraps onto several lines.
        iconWrapper.setLayoutData(GridDataBuilder.builder()
                                                 .align(SWT.CENTER, SWT.TOP)
                                                 .build());
        Label warningIcon = new Label(iconWrapper, SWT.NONE);
        warningIcon.setImage(IconRegistry.get(IconKey.RegistrationWarningWithOk));

        Composite messageTextWrapper = new Composite(messageWrapper, SWT.NONE);
        messageTextWrapper.setLayout(GridLayoutBuilder.builder().build());
        messageTextWrapper.setLayoutData(GridDataBuilder.builder()
                                                        .grab(true, true)
                                                        .build());

        // Passing false here goes with the Label cast, just as true goes with the Link casts
        // below, so the flag and the cast must be changed together.
        final Label messageTitle = (Label)SwtUtils.createLabelOrLink(messageTextWrapper, false);
        messageTitle.setText("Activation completed with warning");
        messageTitle.setFont(getTitleFont());

        final Link messageMain = (Link)SwtUtils.createLabelOrLink(messageTextWrapper, true);
        // The anchor's href is a mailto address built from the configured support email, and the
        // sentence ends with a trailing space.
        messageMain.setText("Your license is being used on too many computers. " +
                "Please <a href=\"mailto:" + AppConfig.supportEmail + "\">contact our customer support</a>" +
                " to resolve this issue. ");
        SwtUtils.applyLinkStyle(messageMain);

        SwtUtils.addSeparator(page);

        Composite messages = new Composite(page, SWT.NONE);
        messages.setLayout(GridLayoutBuilder.builder().build());
        messages.setLayoutData(GridDataBuilder.builder()
                                              .grab(true, true)
                                              .build());
        // The notice is computed once, when the controls are built, so a license change while the
        // page is open does not change its text.
        String licenseManagerDescriptionText = buildTrialNotice();

        Link licenseManagerDescription = (Link)SwtUtils.createLabelOrLink(messages, true);
        licenseManagerDescription.setLayoutData(GridDataBuilder.builder()
                                                               .grab(true, false)
                                                               .build());
        licenseManagerDescription.setText(licenseManagerDescriptionText);
        SwtUtils.applyLinkStyle(licenseManagerDescription);

    }

    /**
     * Concatenates up to three sentences. The trial-ending sentence is added only for a trial
     * license; the License Manager link and the community edition link are always appended. For a
     * non-trial license the result therefore starts directly with "To continue enjoying...".
     */
    private static String buildTrialNotice() {
        String trialNotice = "";
        if (AppRuntime.getLicenseInfo().isTrial()){
            trialNotice += "When your free trial ends, you won't be able to use the application unless you purchase a DataForge license. ";
        }
        trialNotice += "To continue enjoying all the features you've experienced, please visit the <a href=" + "\"" +
                       AppConfig.licenseManagerUrl + "\"" +
                       ">License Manager</a> to buy your license.";

        trialNotice += " If you're looking for a free tool, you can download <a href=" + "\"" +
                       AppConfig.communityEditionUrl + "\"" + ">DataForge Community Edition</a>.";
        return trialNotice;
    }

    @Nonnull
    @Override
    public ActivationStep getStep() {
        // Reports the Finish step for this page.
        return ActivationStep.Finish;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Returning null here and from getNextPage leaves the wizard with no back or next target
        // from this page.
        return null;
    }

    @Override
    public IWizardPage getNextPage() {
        return null;
    }
}
