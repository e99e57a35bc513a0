/*
 * Connects the server client with the licence registry. accept parses a signed key and makes it
 * current, refresh fetches this installation's key and accepts it, and release asks the server to
 * free the seat. The installation id used by all of these server calls is kept in the enterprise
 * edition's file store, so it survives restarts. Any failure during refresh leaves the registry
 * without a licence, and release always clears it, even when the server can't be reached.
 */
package t3.common.license.server;

import java.io.IOException;
import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.Edition;
import t3.common.license.AppSettings;
import t3.common.license.model.LicenseRegistry;
import t3.common.license.registration.LicenseInfo;
import t3.common.license.registration.LicenseManager;
import t3.common.license.store.FileLicenseStore;
import t3.common.license.store.LicenseStore;

/**
 * The account side of licensing: this installation's id at the licence server, and taking a
 * licence the server hands out. A licence counts only once its vendor signature is verified.
 */
public class AccountLicenseService {

    /**
     * Store name under which the installation id is kept.
     */
    static final String INSTALLATION_ID = "installation-id";

    private final LicenseServerClient client;

    public AccountLicenseService() {
        this(new LicenseServerClient());
    }

    public AccountLicenseService(LicenseServerClient client) {
        this.client = client;
    }

    public LicenseServerClient getClient() {
        return client;
    }

    /**
     * The id this installation has at the licence server; made once and kept on this machine.
     */
    public static synchronized String getInstallationId() {
        // Static synchronization stops two threads in this process from both creating an id; the
        // store is always the enterprise edition's folder, whatever edition runs.
        LicenseStore store = new FileLicenseStore(Edition.ENTERPRISE);
        String id = store.read(INSTALLATION_ID);
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
            try {
                store.write(INSTALLATION_ID, id);
            } catch (IOException e) {
                // A failed write is only logged; the new id is still returned, but it is not kept
                // for the next call.
                Logger.warn(e, "The installation id can't be stored");
            }
        }
        // Trimmed so that whitespace around a stored id, such as a trailing line break, is not
        // sent to the server.
        return id.trim();
    }

    /**
     * Verifies a licence key the server handed out and makes it the account's licence.
     *
     * @throws SecurityException when the key's signature is not the vendor's
     */
    public LicenseInfo accept(String signedLicenseKey) {
        // If parsing throws, the registry keeps its previous licence and the exception reaches the
        // caller; a null result would make the registry hold NONE.
        LicenseInfo license = new LicenseManager(new AppSettings(), Edition.ENTERPRISE).parseLicense(signedLicenseKey);
        LicenseRegistry.getInstance().setCurrentLicense(license);
        return license;
    }

    /**
     * Asks the server for this installation's licence again; a refusal or an unverifiable answer
     * drops the account licence.
     */
    public void refresh() {
        try {
            accept(client.fetchLicense(getInstallationId()));
        } catch (IOException | SecurityException e) {
            Logger.warn(e, "The license server did not confirm a license");
            LicenseRegistry.getInstance().clear();
        }
    }

    /**
     * Releases this installation's seat at the server and forgets the account licence.
     */
    public void release() {
        try {
            client.deactivate(getInstallationId());
        } catch (IOException e) {
            Logger.warn(e, "The license server did not release this installation");
        }
        // Cleared after the server call, whether or not that call succeeded.
        LicenseRegistry.getInstance().clear();
    }
}
