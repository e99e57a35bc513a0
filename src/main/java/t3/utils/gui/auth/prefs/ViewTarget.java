/*
 * Root preferences page. createControl builds a two-column grid of title and value rows from
 * AppSettings and from InfoProviderRegistry, plus buttons and a website link. showInfo disposes
 * and rebuilds those rows. loadSettings calls it, and so does resetView, which also revalidates
 * the licence, pushes the default provider to the banner callback and then runs onLicenseChanged.
 */
package t3.utils.gui.auth.prefs;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

import app.utils.AppRuntime;
import t3.common.license.DisplayInfoProvider;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.utils.gui.preferences.BasePage;
import t3.utils.settings.AppSettings;

/**
 * The "Profile and License" page of the preferences (the root page, shown when no tree node is
 * selected): the user's name and e-mail, the licence in force and the signed-in account, with
 * buttons to copy this information and to check the licence again.
 */
public class ViewTarget extends BasePage {

    /**
     * Receives the default display-info provider after a licence check, so the owner can update
     * its banner.
     */
    private final Consumer<DisplayInfoProvider> bannerUpdate;
    /**
     * Run last in resetView, after this page and the banner have been refreshed.
     */
    private final Runnable onLicenseChanged;
    /**
     * Null until createControl runs; the later methods check for null and disposal before
     * rebuilding the rows.
     */
    private Composite infoArea;

    public ViewTarget(Composite parent, Consumer<DisplayInfoProvider> bannerUpdate, Runnable onLicenseChanged) {
        super(parent);
        this.bannerUpdate = bannerUpdate;
        this.onLicenseChanged = onLicenseChanged;
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 1);

        // Two columns: the row title on the left and the wrapping value on the right.
        infoArea = new Composite(contentArea, SWT.NONE);
        GridLayout infoLayout = new GridLayout(2, false);
        infoLayout.marginWidth = 0;
        infoLayout.horizontalSpacing = 12;
        infoArea.setLayout(infoLayout);
        infoArea.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // The rows are filled here during construction; later refreshes reuse the same method.
        showInfo();

        Composite buttons = new Composite(contentArea, SWT.NONE);
        GridLayout buttonLayout = new GridLayout(2, false);
        buttonLayout.marginWidth = 0;
        buttons.setLayout(buttonLayout);
        Button copy = new Button(buttons, SWT.PUSH);
        copy.setText("Copy to clipboard");
        copy.addSelectionListener(new ShowInfoListener(this));
        Button check = new Button(buttons, SWT.PUSH);
        check.setText("Check license again");
        check.addSelectionListener(new ViewResetListener(this));

        Link homepage = new Link(contentArea, SWT.NONE);
        homepage.setText("<a>Visit the " + AppRuntime.getName() + " website</a>");
        homepage.addSelectionListener(new OpenLinkSelectionListener());
        // Called after every child has been added to contentArea.
        finishContentArea();
    }

    private void showInfo() {
        // Disposing the old rows first keeps repeated calls from stacking duplicate rows.
        for (Control child : infoArea.getChildren()) {
            child.dispose();
        }
        AppSettings settings = AppSettings.getInstance();
        // Example: with first name null and last name "Smith", the joined value " Smith" trims to
        // "Smith"; with both names null, " " trims to "" and the row shows "-".
        String name = StringUtils.trimToEmpty(StringUtils.defaultString(settings.getFirstName()) + " "
                + StringUtils.defaultString(settings.getLastName()));
        addRow("Name:", StringUtils.defaultIfBlank(name, "-"));
        addRow("E-mail:", StringUtils.defaultIfBlank(settings.getEmail(), "-"));
        // Each provider adds a row with an empty title, so its text sits in the value column.
        for (DisplayInfoProvider provider : InfoProviderRegistry.getProviders(true)) {
            addRow("", provider.getDisplayInfoString());
        }
        infoArea.layout(true, true);
    }

    private void addRow(String title, String value) {
        Label titleLabel = new Label(infoArea, SWT.NONE);
        titleLabel.setText(title);
        // The value label is built inside the supplier given to addSearchable, which pairs it with
        // the text "title value", for example "Name: Smith".
        addSearchable(() -> {
            Label valueLabel = new Label(infoArea, SWT.WRAP);
            valueLabel.setText(value);
            valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            return new Pair<>(title + " " + value, valueLabel);
        });
    }

    /**
     * Validates the licence again and shows the result here and in the banner; the dialog then
     * adapts its pages to the licence.
     */
    void resetView() {
        AppRuntime.validateLicense();
        // resetView can run when the controls were never created or are already disposed; in that
        // case only the licence, the banner and the callback are updated.
        if (infoArea != null && !infoArea.isDisposed()) {
            showInfo();
            updateContentArea();
        }
        // The banner always gets the default provider, even when the page has no controls.
        bannerUpdate.accept(InfoProviderRegistry.getDefault());
        onLicenseChanged.run();
    }

    @Override
    protected void loadSettings() {
        // Same guard as in resetView, so loading settings before the control exists does nothing.
        if (infoArea != null && !infoArea.isDisposed()) {
            showInfo();
        }
    }
}
