/*
 * Edits the automatic update check and the update server address, and starts a manual check on
 * request. The server field is disabled when a system property already sets the address. In that
 * case validate skips it, save leaves the stored address alone, and loadSettings shows the address
 * in effect instead of the stored one. The manual check runs on a separate thread and hands
 * control back to the UI thread to re-enable its button.
 */
package t3.utils.gui.auth.prefs;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.AppRuntime;
import app.utils.NamedThread;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.online.updates.UpdateManager;
import t3.utils.online.updates.UpdateSettings;

/**
 * Preferences page for online services: the automatic check for updates, the update server it
 * asks, and checking right away.
 */
public class OnlinePage extends BasePage {

    private OptionToggle automaticToggle;
    private Text serverText;
    private Button checkNowButton;

    public OnlinePage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 2);

        automaticToggle = new OptionToggle(this, contentArea, "Check for updates automatically");

        addSearchable(() -> {
            Label label = new Label(contentArea, SWT.NONE);
            label.setText("Update server:");
            return new Pair<>("Update server", label);
        });
        serverText = new Text(contentArea, SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.widthHint = 350;
        serverText.setLayoutData(data);
        serverText.setMessage(UpdateSettings.DEFAULT_URL);
        // A non-blank property wins over the stored address, so the field is read-only here.
        if (StringUtils.isNotBlank(System.getProperty(UpdateSettings.URL_PROPERTY))) {
            serverText.setEnabled(false);
            serverText.setToolTipText("Set by the system property " + UpdateSettings.URL_PROPERTY);
        }

        new Label(contentArea, SWT.NONE).setText("Version in use: " + UpdateManager.getInstance().getCurrentVersion());
        checkNowButton = new Button(contentArea, SWT.PUSH);
        checkNowButton.setText("Check for updates now");
        checkNowButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        checkNowButton.addListener(SWT.Selection, e -> checkNow());
        finishContentArea();
        loadSettings();
    }

    private void checkNow() {
        // Disabled first so that repeated clicks cannot start more checks while one is running.
        checkNowButton.setEnabled(false);
        // The check runs off the UI thread, which would otherwise freeze while the server answers.
        new NamedThread(() -> {
            UpdateManager.getInstance().performManualUpdateCheck();
            // Widgets may only be touched on the UI thread, and the page may have closed in the
            // meantime, hence asyncExec and the disposal check.
            checkNowButton.getDisplay().asyncExec(() -> {
                if (!checkNowButton.isDisposed()) {
                    checkNowButton.setEnabled(true);
                }
            });
        }, "performManualUpdateCheck").start();
    }

    @Override
    public ValidationError validate() {
        if (!isCreated() || !serverText.getEnabled()) {
            return null;
        }
        String url = serverText.getText().trim();
        // An empty address passes; the field then shows DEFAULT_URL only as hint text.
        if (url.isEmpty()) {
            return null;
        }
        try {
            URI uri = new URI(url);
            // Only http or https URIs with a host pass; a bare host name has no scheme and an
            // opaque value has no host, so both fail, as does text that URI cannot parse.
            if (("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) && uri.getHost() != null) {
                return null;
            }
        } catch (Exception e) {
            // reported below
        }
        return new ValidationError("Invalid Update Server",
                "The update server must be an http or https address, e.g. " + UpdateSettings.DEFAULT_URL,
                serverText::setFocus);
    }

    @Override
    protected void save() {
        UpdateSettings.setAutomaticCheck(automaticToggle.isSelected());
        if (serverText.getEnabled()) {
            // Skipped while the field is disabled, so an address set by the property never
            // overwrites the stored one.
            UpdateSettings.setServerUrl(serverText.getText());
        }
    }

    @Override
    protected void loadSettings() {
        automaticToggle.setSelected(UpdateSettings.isAutomaticCheck());
        // The enabled field shows the stored address, or stays empty so the hint shows when none
        // is stored; the disabled one shows the address actually in use.
        serverText.setText(serverText.getEnabled()
                ? StringUtils.defaultString(UpdateSettings.getStoredServerUrl())
                : UpdateSettings.getServerUrl());
        checkNowButton.setToolTipText("Asks the update server whether a newer version of " + AppRuntime.getName()
                + " is available");
    }
}
