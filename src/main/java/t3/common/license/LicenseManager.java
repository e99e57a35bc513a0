/*
 * Resolves the licence in force on every call, with no caching, by asking its sources in priority
 * order and returning the first that is not NONE. The registered-key manager is kept per instance,
 * while the trial store is created anew each time. The other methods forward to LicenseRegistry,
 * the registration manager or the account licence service.
 */
package t3.common.license;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import app.utils.Edition;
import t3.common.core.LicenseRecord;
import t3.common.license.keys.KeyProvider;
import t3.common.license.model.LicenseRegistry;
import t3.common.license.registration.LicenseInfo;
import t3.common.license.registration.SignedLicense;
import t3.common.license.trial.EncryptedLicenseStore;
import t3.common.license.trial.TrialLicense;

/**
 * Finds the licence in force. In order: the licence the licence server assigned to the signed-in
 * account, a licence key registered on this machine, the trial kept on this machine; otherwise
 * none. Registered keys count only with a valid vendor signature.
 */
public class LicenseManager {

    private final AppSettings terms = new AppSettings();
    private final t3.common.license.registration.LicenseManager registered =
            new t3.common.license.registration.LicenseManager(terms, Edition.ENTERPRISE);

    private EncryptedLicenseStore trialStore() {
        return new EncryptedLicenseStore(terms, Edition.ULTIMATE);
    }

    /**
     * The licence in force; NONE when there is none.
     */
    public DisplayInfoProvider getLicenseInfo() {
        // Each source is compared with NONE by identity, so a source must return that shared
        // instance, not an equal object, for the lookup to move on to the next source.
        DisplayInfoProvider account = LicenseRegistry.getInstance().getCurrentLicense();
        if (account != DisplayInfoProvider.NONE) {
            return account;
        }
        DisplayInfoProvider key = registeredLicense();
        if (key != DisplayInfoProvider.NONE) {
            return key;
        }
        return storedTrial();
    }

    private DisplayInfoProvider registeredLicense() {
        // A key that fails verification is logged and treated as absent, so the trial is tried
        // next. Other exceptions propagate.
        try {
            return registered.getLicense();
        } catch (SecurityException e) {
            Logger.warn(e, "The registered license can't be verified");
            return DisplayInfoProvider.NONE;
        }
    }

    /**
     * The trial kept on this machine, only once one was started (reading does not start one).
     */
    private DisplayInfoProvider storedTrial() {
        DisplayInfoProvider trial = trialStore().getLicense();
        // Anything the store returns that is not a TrialLicense, such as NONE, is reported as
        // NONE.
        return trial instanceof TrialLicense ? trial : DisplayInfoProvider.NONE;
    }

    /**
     * The licence in force, as the record AppRuntime keeps.
     */
    public LicenseRecord loadLicenseRecord() {
        DisplayInfoProvider license = getLicenseInfo();
        // The same object serves as both the licence and the snapshot.
        return new LicenseRecord(license, license);
    }

    /**
     * True when this user or machine already had the free trial.
     */
    public boolean isTrialUsed() {
        // True if a trial is stored here, or if the account's licence reports the trial as used.
        return storedTrial() instanceof TrialLicense
                || LicenseRegistry.getInstance().getCurrentLicense().isTrialUsed();
    }

    public boolean isOnlineCheckDue() {
        return LicenseRegistry.getInstance().isOnlineCheckDue();
    }

    public boolean isFreeEdition() {
        return getLicenseInfo().isFreeEdition();
    }

    public boolean isProEdition() {
        DisplayInfoProvider license = getLicenseInfo();
        // Needs a valid status, so an expired PRO licence gives false.
        return license.isValid() && license.getEdition() == Edition.PRO;
    }

    public boolean isExpired() {
        // Only EXPIRED counts; NONE, INVALID and the other statuses give false.
        return getLicenseInfo().getStatus().isExpired();
    }

    /**
     * Offline, the account's licence is not confirmed with the server again during this run.
     */
    public void setOfflineMode(boolean offline) {
        LicenseRegistry.getInstance().setOffline(offline);
    }

    /**
     * Asks the licence server for the signed-in account's licence again.
     */
    public void activate() {
        new t3.common.license.server.AccountLicenseService().refresh();
    }

    /**
     * Releases this installation's seat and forgets the account's licence.
     */
    public void deactivate() {
        new t3.common.license.server.AccountLicenseService().release();
    }

    /**
     * True when a licence key stored on this machine is signed by the vendor but names terms
     * this version does not know, i.e. it was made for a newer version.
     */
    public boolean isEnterpriseEdition() {
        // Reads the key stored under the name "license"; when nothing is stored, the result is
        // false.
        String stored = new t3.common.license.store.FileLicenseStore(Edition.ENTERPRISE).read("license");
        return stored != null && isFromNewerVersion(stored);
    }

    /**
     * Reads a licence key. A blank key gives NONE.
     *
     * @throws SecurityException when the key is damaged or its signature is not the vendor's
     */
    public DisplayInfoProvider parse(String licenseKey) {
        // Blank covers null, empty and whitespace-only input, so "  " gives NONE without calling
        // the registration manager.
        if (StringUtils.isBlank(licenseKey)) {
            return DisplayInfoProvider.NONE;
        }
        return registered.parseLicense(licenseKey);
    }

    /**
     * Removes the licence key registered on this machine.
     */
    public void clear() {
        registered.removeLicense();
    }

    /**
     * Registers a licence key on this machine (it is verified first).
     *
     * @throws SecurityException when the key is damaged or its signature is not the vendor's
     */
    public void store(String licenseKey) {
        registered.registerLicense(licenseKey);
    }

    /**
     * True when the key carries the vendor's signature but its licence data is not readable by
     * this version.
     */
    public boolean isFromNewerVersion(String licenseKey) {
        // Order matters: the data is loaded, the vendor key is set, then the signature is checked,
        // and the data is inspected only when the signature holds. Any SecurityException,
        // including one from a build that holds no key, yields false.
        try {
            SignedLicense signed = new SignedLicense();
            signed.load(licenseKey);
            signed.setPublicKey(KeyProvider.getInstance().getPublicKey());
            return signed.isSignatureValid() && !LicenseInfo.isWellFormed(signed.getLicenseData());
        } catch (SecurityException e) {
            return false;
        }
    }
}
