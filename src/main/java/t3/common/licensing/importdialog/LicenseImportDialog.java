/*
 * Collects a user's name, email and pasted legacy licence key in a modal dialog, then validates
 * and stores the key. The text fields and the key box are built in buildContent; every edit calls
 * updateOkEnabled, so Submit is enabled only while all four fields hold text. Pressing Submit runs
 * validateAndImport: the email is checked first, then the key is parsed by the dialog's
 * LicenseManager. Only a parse with an OK status is stored and passed to LicenseImporter. Any
 * other outcome shows an error (or, in some cases, nothing) and keeps the dialog open. The paste
 * button and the privacy-policy link are handled by listeners in the same package.
 */
package t3.common.licensing.importdialog;

import static t3.utils.swt.GridDataBuilder.newGridData;
import static t3.utils.swt.GridLayoutBuilder.newGridLayout;

import java.util.function.Function;

import org.apache.commons.validator.routines.EmailValidator;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseBase;
import t3.common.licensing.LicenseImporter;
import t3.common.license.LicenseManager;
import t3.common.licensing.legacy.LicenseKeyFormatter;
import t3.common.licensing.legacy.LicenseWithExpiry;
import app.utils.AppConfig;
import app.utils.Localizer;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.settings.AppSettings;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Dialog to import a legacy license.
 */
public class LicenseImportDialog extends TrayDialog {

    /**
     * Name and email fields, prefilled from AppSettings when a value is stored there; read only
     * when Submit is pressed.
     */
    private Text firstNameField;
    private Text lastNameField;
    private Text emailField;
    /**
     * Package-private so that PasteClipboardListener can replace the key text directly.
     */
    Text licenseKeyField;

    /**
     * One manager per dialog; validateAndImport uses it both to parse the key and to store it.
     */
    private final LicenseManager licenseService = new LicenseManager();

    public LicenseImportDialog(Shell shell) {
        super(shell);
        // Blocking open plus APPLICATION_MODAL means open() returns only after the dialog closes,
        // with OK or cancel as its code.
        setBlockOnOpen(true);
        setShellStyle(SWT.CLOSE | SWT.RESIZE | SWT.TITLE | SWT.APPLICATION_MODAL);
    }

    /**
     * Opens the dialog for a feature that needs a licence; feature, action and source name what the
     * user tried (for the log). Returns the dialog's return code.
     */
    public static int open(Shell shell, String feature, String action, String source) {
        // Logs what the user was trying to do before the dialog appears; the three arguments
        // affect only this log line.
        Logger.info("Licence import asked for to {} ({}, from {})", action, feature, source);
        return new LicenseImportDialog(shell).open();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Zero-spacing wrapper so buildContent can set its own margins, 15/15/12/5, without the
        // base dialog area adding more.
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(newGridLayout().spacing(0, 0).build());
        composite.setLayoutData(newGridData().fill(true, true).build());

        buildContent(composite);

        return composite;
    }

    /**
     * Builds, top to bottom: the header, the three labelled fields, the key box with its paste
     * button, and the terms link.
     */
    protected void buildContent(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(newGridLayout().margins(15, 15, 12, 5).build());
        composite.setLayoutData(newGridData().fill(true, true).build());

        Composite headerComposite = new Composite(composite, SWT.NONE);
        headerComposite.setLayout(newGridLayout().margin(0, 8).build());
        headerComposite.setLayoutData(newGridData().fill(true, false).build());
        Label titleLabel = new Label(headerComposite, SWT.NONE);
        titleLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, SwtUtils.getDisplay()));
        titleLabel.setText("Import a Studio 3T legacy license");
        Label descriptionLabel = new Label(headerComposite, SWT.WRAP);
        descriptionLabel.setLayoutData(newGridData().fill(true, false).build());
        descriptionLabel.setText("To import your legacy license into Studio 3T, please type your details in the boxes below:");

        Composite fieldsComposite = new Composite(composite, SWT.NONE);
        // Two columns: createLabeledField adds a label cell and a text-plus-button cell for each
        // field.
        fieldsComposite.setLayout(newGridLayout().spacing(0, 5).columns(2).build());
        fieldsComposite.setLayoutData(newGridData().fill(true, false).build());

        // A null setting leaves its field empty, so Submit stays disabled until the user types a
        // value.
        firstNameField = createLabeledField(fieldsComposite, "First Name", AppSettings.getInstance().getFirstName());
        lastNameField = createLabeledField(fieldsComposite, "Last Name", AppSettings.getInstance().getLastName());
        emailField = createLabeledField(fieldsComposite, "Email", AppSettings.getInstance().getEmail());

        SwtUtils.relayout(composite);

        Composite licenseKeyComposite = new Composite(composite, SWT.NONE);
        licenseKeyComposite.setLayout(newGridLayout().columns(2).build());
        licenseKeyComposite.setLayoutData(newGridData().span(2, 1).fill(true, true).build());

        Label label = new Label(licenseKeyComposite, SWT.NONE);
        label.setText("License key:");
        label.setLayoutData(newGridData().align(SWT.FILL, SWT.CENTER).fill(true, false).build());

        ToolBar toolBar = (ToolBar) WidgetFactory2.toolBarFactory.create(licenseKeyComposite);
        ToolItem pasteToolItem = new ToolItem(toolBar, SWT.PUSH);
        pasteToolItem.setImage(IconRegistry.get(IconKey.Paste));
        pasteToolItem.setToolTipText("Paste");
        // The paste button replaces the whole key text with the clipboard contents rather than
        // inserting at the cursor.
        pasteToolItem.addSelectionListener(new PasteClipboardListener(this, parent));

        // Multi-line with both scroll bars because a key spans several lines between its ---
        // markers and may contain long lines.
        licenseKeyField = new Text(licenseKeyComposite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        licenseKeyField.setLayoutData(newGridData().span(2, 1).fill(true, true).build());
        // Monospaced font at the same height as the default text font, so the key's lines stay
        // aligned.
        licenseKeyField.setFont(new Font(parent.getDisplay(), new FontData("Courier", licenseKeyField.getFont().getFontData()[0].getHeight(), SWT.NORMAL)));
        licenseKeyField.addModifyListener(event -> updateOkEnabled());

        Composite licenseTermsComposite = new Composite(composite, SWT.NONE);
        licenseTermsComposite.setLayout(newGridLayout().spacing(0, 3).build());
        licenseTermsComposite.setLayoutData(newGridData().fill(true, false).build());

        Link link = new Link(licenseTermsComposite, SWT.NONE);
        link.setLayoutData(newGridData().fill(true, false).build());
        // Only the privacy policy is an anchor; the contact address is plain text, so a click
        // always passes the policy URL to UrlLaunchListener.
        link.setText("Thanks for registering your license. We will retain your information for future license inquiries and license management. "
                + "We may also contact you in the future via email for customer service and sales purposes, e.g. to inform you about renewal and upgrade options. "
                + "You will be able to unsubscribe from such emails directly inside those emails or by letting us know at "
                + AppConfig.contactEmail.getAddress() + " at any time."

                + "\n\nIf you have any questions, please see our <a href=\"" + AppConfig.privacyPolicy.getUrl() + "\">privacy policy</a> "
                + "or contact us at " + AppConfig.contactEmail.getAddress() + ".");
        link.addSelectionListener(new UrlLaunchListener(this));

        SwtUtils.relayout(parent);
    }

    /**
     * Adds two cells to a two-column parent: a "label:" cell and a composite holding the text box
     * and its own paste button. The caller keeps the returned Text to read it later.
     */
    private Text createLabeledField(Composite parent, String label, String initialValue) {
        new Label(parent, SWT.NONE).setText(label + ":");

        Composite textAndToolBarComposite = new Composite(parent, SWT.NONE);
        textAndToolBarComposite.setLayout(newGridLayout().margin(3, 0).columns(2).build());
        textAndToolBarComposite.setLayoutData(newGridData().fill(true, false).build());

        Text text = (Text) WidgetFactory2.textFactory.create(textAndToolBarComposite);
        text.setLayoutData(newGridData().align(SWT.FILL, SWT.CENTER).fill(true, false).build());
        // The listener is added before the initial text is set, so prefilled values also pass
        // through updateOkEnabled.
        text.addModifyListener(event -> updateOkEnabled());

        if (initialValue != null)
            text.setText(initialValue);

        ToolBar toolBar = (ToolBar) WidgetFactory2.toolBarFactory.create(textAndToolBarComposite);
        toolBar.setLayoutData(newGridData().build());
        ToolItem pasteToolItem = new ToolItem(toolBar, SWT.PUSH);
        pasteToolItem.setImage(IconRegistry.get(IconKey.Paste));
        pasteToolItem.setToolTipText("Paste");
        pasteToolItem.addSelectionListener(new PasteIntoFieldListener(this, text));
        return text;
    }

    @Override
    protected void okPressed() {
        // The dialog closes with OK only after a successful import; on any failure it stays open
        // so the user can correct the input.
        if (validateAndImport())
            super.okPressed();
    }

    /**
     * Returns true only once the key has parsed with an OK status and has been stored and
     * imported. Every other path shows at most one error dialog and returns false.
     */
    private boolean validateAndImport() {
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        String email = emailField.getText();
        // The key is cleaned once, and the same cleaned string is parsed, stored and checked for a
        // newer format.
        String licenseKey = LicenseKeyFormatter.clean(licenseKeyField.getText());

        // The email is checked before the key, so a bad address is reported even if the key is
        // also bad.
        if (!EmailValidator.getInstance().isValid(email)) {
            showError("Please enter a valid email address.");
            return false;
        }

        try {
            DisplayInfoProvider providedLicense = licenseService.parse(licenseKey);
            // For a non-OK status the first matching case chooses the message: a LicenseBase
            // instance, then no-longer-supported, then expired versus outdated for
            // LicenseWithExpiry. A status that matches none of these returns false with no
            // message.
            if (!providedLicense.getStatus().isOk()) {
                if (providedLicense instanceof LicenseBase) {
                    showError("We could not find any license on your system.");
                } else if (providedLicense.getStatus().isNoLongerSupported()) {
                    showError("This type of license is no longer supported in this version of Studio 3T");
                } else if (providedLicense instanceof LicenseWithExpiry) {
                    if (((LicenseWithExpiry) providedLicense).isExpired())
                        showExpiredLicenseError((LicenseWithExpiry) providedLicense);
                    else showOutdatedVersionError();
                }
                return false;
            }

            // Runs only after the status check: clear, then store the cleaned key, then record the
            // user details with the parsed licence.
            licenseService.clear();
            licenseService.store(licenseKey);
            new LicenseImporter().importLicense(firstName, lastName, email, providedLicense);

            return true;
        } catch (SecurityException e) {
            Logger.error(e, "import of the registered license failed");
            showError("Your license key seems to be corrupted. "
                    + "Make sure you have copied all text between and including the --- markers at the start and end of the license key.");
            return false;
        } catch (Exception ignore) {
            // For any other exception, a message appears only when the key is recognised as
            // belonging to a newer version.
            if (licenseService.isFromNewerVersion(licenseKey))
                showError("This license key is only recognized by newer versions of Studio 3T.");

            return false;
        }
    }

    /**
     * Shows the text in a wrapping Link inside a modal message dialog with one OK button, so <a>
     * tags in the message become clickable.
     */
    private void showError(String error) {
        MessageDialogs.showFunctionMessageDialog(getShell(), "Error", (Function<Composite, Control>) shell1 -> {
            Composite composite = new Composite(shell1, SWT.NONE);
            composite.setLayout(newGridLayout().build());
            Link link = new Link(composite, SWT.WRAP);
            link.setLayoutData(newGridData().align(SWT.FILL, SWT.BEGINNING).fill(true, false).build());
            link.setText(error);
            SwtUtils.styleLink(link);
            return composite;
        }, 1, new String[]{"OK"}, 0);
    }

    private void showExpiredLicenseError(LicenseWithExpiry license) {
        // Both links carry the same section, page, source and campaign tags; they differ only in
        // their base link set.
        AppConfig mailToRenewalTeam = AppConfig.expiredLicenseLinks
                .withSection("license-manager").withPage("dialog").withSource("inapp").withCampaign("expired-standalone-license-import");
        AppConfig mailToSalesLink = AppConfig.licenseManagerLinks
                .withSection("license-manager").withPage("dialog").withSource("inapp").withCampaign("expired-standalone-license-import");

        // The expiry date is formatted by Localizer for the user's locale.
        showError("Thank you for using Studio 3T. This license expired on " + Localizer.formatDate(license.getExpiryDate()) + "."
                + "\n\nTo continue using Studio 3T, you will need to purchase a license key.\nPlease visit " +
                mailToRenewalTeam.toLink("www.vendor.example") + " to find out more about available licensing options."
                + "\n\nIf you need more time, please " + mailToSalesLink.toLink("reach our sales team") + " and we’ll help you out.");
    }

    private void showOutdatedVersionError() {
        showError("It looks like you are trying to use a version of Studio 3T which was released after the expiration date of your free updates period."
                + "\n\nTo continue using this version and future new versions of Studio 3T, you will need to renew your license. "
                + "Please email us at " + AppConfig.renewalEmail + " to receive your renewal discount.");
    }

    private void updateOkEnabled() {
        // If any field reports an error, the button is left as it is; only error-free fields reach
        // the emptiness check.
        if (SwtUtils.hasError(firstNameField) || SwtUtils.hasError(lastNameField) || SwtUtils.hasError(emailField) || SwtUtils.hasError(licenseKeyField))
            return;

        // Button 0 is OK, whose label is changed to "Submit" in create(). It is enabled only when
        // all four fields are non-empty; whitespace counts as text.
        getButton(0).setEnabled(
                !firstNameField.getText().isEmpty() && !lastNameField.getText().isEmpty()
                        && !emailField.getText().isEmpty() && !licenseKeyField.getText().isEmpty());
    }

    @Override
    public void create() {
        super.create();
        // The buttons exist only after super.create(), so relabelling and the first enable check
        // have to come after it.
        getButton(0).setText("Submit");
        updateOkEnabled();
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        // Reuses the parent window's icons when the parent has any.
        Image[] images = getParentShell().getImages();
        if (null != images)
            newShell.setImages(images);
        newShell.setText("License Management - Import new license");
        // The minimum size is the initial size, so the user can enlarge the dialog but not shrink
        // it.
        newShell.setMinimumSize(getInitialSize());
    }

    @Override
    protected Point getInitialSize() {
        // 500×630 scaled by SwtUtils for the display's scaling.
        return new Point(SwtUtils.scaleWidth(500), SwtUtils.scaleHeight(630));
    }

    @Override
    protected Point getInitialLocation(Point initialSize) {
        Shell shell = getParentShell();
        Rectangle displayBounds = shell.getBounds();
        // Centres the dialog on the parent shell, not on the screen. For example, a parent at
        // x=100 that is 1200 wide with a 500-wide dialog gives (1200−500)/2+100 = 450.
        int x = (displayBounds.width - initialSize.x) / 2 + displayBounds.x;
        int y = (displayBounds.height - initialSize.y) / 2 + displayBounds.y;
        return new Point(x, y);
    }
}
