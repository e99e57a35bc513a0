/*
 * Resolves the application's signed license and saves or removes a registered key. Lookup first
 * tries the Windows registry, but only on Windows and only for the enterprise edition or when no
 * edition was given. A registry value counts only if it parses and reports itself valid; otherwise
 * the key is read from the configured LicenseStore. Every license string must pass a signature
 * check against the KeyProvider public key before it becomes a LicenseInfo. Nothing is cached, so
 * each getLicense call reads the stores again.
 */
package t3.common.license.registration;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Optional;

import org.apache.commons.lang3.SystemUtils;
import org.pmw.tinylog.Logger;

import t3.common.license.AppSettings;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.keys.KeyProvider;
import t3.common.license.store.FileLicenseStore;
import t3.common.license.store.LicenseStore;
import t3.common.license.store.windows.WindowsRegistryStore;
import app.utils.Edition;

public class LicenseManager {

	private final AppSettings settings;
	private final Optional<Edition> edition;
	private final String storeKey;
	/**
	 * Never null after construction, because setStore(null) installs a FileLicenseStore.
	 */
	private LicenseStore store;

	public LicenseManager(AppSettings settings, String storeKey) {
		super();
		this.settings = settings;
		this.edition = Optional.empty();
		this.storeKey = storeKey;
		setStore(null);
	}

	public LicenseManager(AppSettings settings, Edition edition) {
		super();
		this.settings = settings;
		this.edition = Optional.of(edition);
		// Managers built from an edition always use the fixed key "license". The other constructor
		// takes the key from the caller and leaves the edition empty.
		this.storeKey = "license";
		setStore(null);
	}

	public void setStore(LicenseStore store) {
		if (store == null) {
			// With no edition, the file store is built for ENTERPRISE, the same default that
			// loadStoredLicense uses.
			this.store = new FileLicenseStore(edition.orElse(Edition.ENTERPRISE));
		} else {
			this.store = store;
		}
	}

	private DisplayInfoProvider resolveLicense() {
		DisplayInfoProvider license = loadStoredLicense();
		// Only an absent or rejected registry value falls through to the configured store.
		if (license == DisplayInfoProvider.NONE) {
			license = loadLicenseFromStore();
		}
		return license;
	}

	public DisplayInfoProvider loadStoredLicense() {
		String value = null;
		if (SystemUtils.IS_OS_WINDOWS && edition.orElse(Edition.ENTERPRISE) == Edition.ENTERPRISE) {
			value = new WindowsRegistryStore().read(storeKey);
		}
		if (null == value) {
			return DisplayInfoProvider.NONE;
		}
		DisplayInfoProvider license = DisplayInfoProvider.NONE;
		try {
			license = parseLicense(value);
			// A registry value whose signature checks out but which reports itself invalid is
			// treated as absent.
			if (!license.isValid()) {
				license = DisplayInfoProvider.NONE;
			}
		} catch (SecurityException ex) {
			Logger.error(ex, "Previously stored license key can't be decoded.");
		}

		return license;
	}

	private DisplayInfoProvider loadLicenseFromStore() {
		String value = store.read(storeKey);

		if (null == value) {
			return DisplayInfoProvider.NONE;
		}
		DisplayInfoProvider license = DisplayInfoProvider.NONE;
		try {
			// Unlike the registry path, the value read from the store is returned without an
			// isValid check.
			license = parseLicense(value);
		} catch (SecurityException ex) {
			Logger.error(ex, "Previously stored license key can't be decoded");
		}

		return license;
	}

	public LicenseInfo parseLicense(String base64License) throws SecurityException {
		// A bad signature throws SecurityException here, before toLicense sees the data.
		SignedLicense signedLicense = verifyLicense(base64License);
		return signedLicense.toLicense(this);
	}

	private SignedLicense verifyLicense(String base64License) {
		PublicKey publicKey = KeyProvider.getInstance().getPublicKey();
		SignedLicense signedLicense = new SignedLicense();
		signedLicense.load(base64License);
		signedLicense.setPublicKey(publicKey);
		if (!signedLicense.isSignatureValid()) {
			throw new SecurityException("License verification failed.");
		}
		return signedLicense;
	}

	public void registerLicense(String licenseKey) {
		// Called only for its check: an unverifiable key throws SecurityException before anything
		// is written.
		parseLicense(licenseKey);
		String encoded = LicenseEncoder.encode(licenseKey);
		try {
			// A write failure is logged, not rethrown, so the caller can't tell whether the key
			// was saved.
			store.write(storeKey, encoded);
		} catch (IOException ex) {
			Logger.error(ex, "Failed to save the registered license");
		}
	}

	public void removeLicense() {
		try {
			store.delete(storeKey);
		} catch (IOException ex) {
			Logger.error(ex, "failed to delete the registered license");
		}
		try {
			// The result is discarded. A failed delete is logged and the lookup still runs, and a
			// SecurityException from it is logged instead of propagated.
			resolveLicense();
		} catch (SecurityException ex) {
			Logger.error(ex, "Unexpected but not critical failure after deleting a license");
		}
	}

	public DisplayInfoProvider getLicense() {
		return this.resolveLicense();
	}

	public boolean hasStoredLicense() {
		// Reads only the configured store, not the Windows registry, so a license held only in the
		// registry gives false.
		String value = store.read(storeKey);
		if (value == null) { 
			return false; 
		}
		return isValidLicense(value);
	}

	public boolean isValidLicense(String base64License) {
		String license;
		try { license = verifyLicense(base64License).getLicenseData(); }  
		catch (Exception ex) { 
			return false; 
		}
		return LicenseInfo.isWellFormed(license);
	}

	public AppSettings getSettings() {
		return settings;
	}

	public Optional<Edition> getEdition() {
		return edition;
	}
}
