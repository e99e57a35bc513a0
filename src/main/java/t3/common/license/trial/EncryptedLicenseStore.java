/*
 * Keeps the trial license state and a separate on/off flag in every LicenseStore that
 * LicenseStores returns for the edition. Each value is encrypted with AES/CBC and Base64-encoded.
 * The trial state is stored under a hashed, edition-specific name and the flag under a constant
 * name. Writes go to all stores; reads take the first store that has a trial value but combine the
 * flag from all stores. currentLicense caches the loaded trial, and getLicense refreshes and
 * re-saves it on every call. Saving a reactivated trial also sets the flag, which
 * refreshTrialState then copies back to every store.
 */
package t3.common.license.trial;

import com.google.common.io.BaseEncoding;
import com.oracle.truffle.js.runtime.SuppressFBWarnings;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.pmw.tinylog.Logger;

import t3.common.license.AppSettings;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.LicenseBase;
import t3.common.license.store.LicenseStore;
import t3.common.license.store.LicenseStores;
import app.utils.Edition;
import t3.utils.settings.UserPreferences;
import t3.utils.time.TimeUtils;

/**
 * Persist an encrypted version of the current trial state.
 * <p>
 * The state is stored using AES symmetric encryption with a hard-coded key, which is
 * not secure against a determined attacker.
 */
public class EncryptedLicenseStore {
	private final AppSettings settings;
	private final Edition edition;
	/**
	 * Stays null until loadLicense, activate or startTrial sets it. It remains null when nothing
	 * is stored or decryption fails.
	 */
	private TrialLicense currentLicense;
	// Placeholder key bytes
	private byte[] primaryKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * encrypt uses primaryKey and decrypt uses secondaryKey; the constructor applies the same
	 * per-edition change to both.
	 */
	private byte[] secondaryKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public EncryptedLicenseStore(AppSettings settings, Edition edition) {
		super();
		this.settings = settings;
		this.edition = edition;
		byte editionId = (byte) edition.getSoftwareId();
		// Worked example: ver = 2018 * 10 = 20180, idx = 20182, and 20182 % 16 = 6. So only byte 6
		// of each key gets the edition's software id added, wrapping modulo 256.
		int ver = getBaseYear() * 10;
		int idx = ver + getRevision();
		secondaryKey[idx % secondaryKey.length] = (byte) ((secondaryKey[idx % secondaryKey.length] + editionId) % 256);
		primaryKey[idx % primaryKey.length] = (byte) ((primaryKey[idx % primaryKey.length] + editionId) % 256);
	}

	@SuppressFBWarnings(value = "WEAK_MESSAGE_DIGEST_MD5",
			justification = "MD5 is only used for generating a unique key name")
	public String computeStoreKey() {
		// The name depends on the base year, revision and software id, so each edition gets its
		// own entry in a store.
		String base = String.format("%s/%d/%d/%d", "t3/dataman/mongodb/app/AppRunner", getBaseYear(), getRevision(), edition.getSoftwareId());
		String key = base == null ? "0" : base;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] digestBytes = digest.digest(key.getBytes());
			// 16 MD5 bytes give 24 Base64 characters ending in "==". The replace step turns '+',
			// '/' and '=' into '-', so the name always ends in "--".
			key = BaseEncoding.base64().encode(digestBytes).toLowerCase();
			key = key.replaceAll("[^a-zA-Z0-9.-]", "-");
		} catch (NoSuchAlgorithmException ex) {
			// If MD5 is unavailable, the unhashed path string is returned as the key.
			Logger.error(ex, "MD MD5 not found");
		}
		return key;
	}

	private int getBaseYear() {
		return 2018;
	}

	private int getRevision() {
		return 2;
	}

	public DisplayInfoProvider getLicense() {
		boolean corruptionDetected = false;
		if (null == currentLicense) {
			// loadLicense returns true whenever a stored value was found. True with a still-null
			// license therefore means the value couldn't be decrypted.
			corruptionDetected = loadLicense();
		}
		if (currentLicense != null) {
			currentLicense.updateState();
			// Every read writes the updated state back to all stores.
			saveLicense(currentLicense);
			return currentLicense;
		}
		LicenseBase fallback = DisplayInfoProvider.NONE;
		if (corruptionDetected) {
			// NONE is marked as tampered only when something was stored but couldn't be read; an
			// empty store gives an untampered NONE.
			fallback.setTampered(true);
		}
		return fallback;
	}

	/**
	 * @return whether the stored flag is enabled
	 */
	public boolean refreshTrialState() {
		BooleanFlag flag = readFlags();
		boolean refreshing = false;
		if (flag != null) {
			// Writes the combined flag to every store, so stores that lacked it or held a disabled
			// copy now agree.
			persistFlag(flag);
			refreshing = flag.isEnabled();
		}
		return refreshing;
	}

	private BooleanFlag readFlags() {
		List<String> stored = readAllStores(getStoreName());
		// Example: three stores giving A, null and A. The null is skipped, both A values decrypt
		// to "true", the duplicate text collapses, and one enabled flag results. Values that fail
		// to decrypt are dropped.
		List<BooleanFlag> flags = stored.stream().filter(Objects::nonNull)
				.map(this::decrypt).filter(Objects::nonNull).distinct()
				.map(BooleanFlag::parse).filter(Objects::nonNull)
				.collect(Collectors.toList());
		return BooleanFlag.anyEnabled(flags);
	}

	private void writeFlag(boolean b) {
		BooleanFlag flag = readFlags();
		if (flag == null) {
			flag = new BooleanFlag();
		}
		// Whatever was stored before, the persisted flag ends up equal to b.
		flag.setEnabled(b);
		persistFlag(flag);
	}

	private void persistFlag(BooleanFlag flag) {
		String value = encrypt(flag.asString());
		// If encryption fails, nothing is written.
		if (value != null) {
			writeToStores(value, getStoreName());
		}
	}

	private String getStoreName() {
		return "Lwm3TdTxgYJkXBgVk4s3";
	}

	public void initLicense() {
		activate(false);
	}

	public void activate(boolean reactivate) {
		currentLicense = new TrialLicense();
		currentLicense.setExpired(false);
		currentLicense.setStartTime(TimeUtils.now());
		currentLicense.setTrialPeriod(settings.getTrialPeriod());
		// Reactivation records a pending flag in UserPreferences, while a plain activation clears
		// any pending one. Preferences are saved before the license.
		if (reactivate) {
			currentLicense.setReactivated(true);
			UserPreferences.getInstance().setReactivationPending(true);
		} else {
			if (UserPreferences.getInstance().isReactivationPending()) {
				// Clear a pending reactivation flag
				UserPreferences.getInstance().setReactivationPending(false);
			}
		}
		UserPreferences.getInstance().save();
		saveLicense(currentLicense);
	}

	public void startTrial() {
		currentLicense = new TrialLicense();
		currentLicense.setExpired(false);
		// Unlike activate, this marks the trial as new and leaves the reactivation setting in
		// UserPreferences untouched.
		currentLicense.setNewTrial(true);
		currentLicense.setStartTime(TimeUtils.now());
		currentLicense.setTrialPeriod(settings.getTrialPeriod());
		saveLicense(currentLicense);
	}

	public void markExpired() {
		if (null == currentLicense) {
			loadLicense();
		}
		// With nothing stored there is no trial to expire, so the call does nothing.
		if (currentLicense != null) {
			currentLicense.setExpired(true);
			saveLicense(currentLicense);
		}
	}

	private void saveLicense(TrialLicense aTrial) {
		// The license's toString text is what gets encrypted and later handed to
		// TrialLicense.parse.
		String trialAsJson = aTrial.toString();
		String value = encrypt(trialAsJson);
		if (null == value) {
			return;
		}
		String storeName = computeStoreKey();
		writeToStores(value, storeName);
		if (aTrial.isReactivated()) {
			// A reactivated trial also stores an enabled flag, which refreshTrialState then
			// reports.
			writeFlag(true);
		}
	}

	private boolean writeToStores(String value, String name) {
		List<LicenseStore> stores = LicenseStores.forEdition(edition);
		// Returns true if at least one store accepted the value. A failing store is logged, and
		// the remaining stores are still tried.
		boolean atLeastOne = false;
		for (LicenseStore store : stores) {
			try {
				store.write(name, value);
				atLeastOne = true;
			} catch (IOException ex) {
				Logger.warn(ex, "Warning: store.write failed on {0}", store.toString());
			}
		}
		return atLeastOne;
	}

	private boolean loadLicense() {
		String storeName = computeStoreKey();
		String json = readFromStores(storeName);
		if (json == null) {
			return false;
		}
		json = decrypt(json);
		if (json != null) {
			currentLicense = TrialLicense.parse(json);
		} else {
			currentLicense = null;
		}
		return true;
	}

	private String readFromStores(String name) {
		List<LicenseStore> stores = LicenseStores.forEdition(edition);
		String value = null;
		for (LicenseStore store : stores) {
			// The store order from LicenseStores decides priority: the first non-null value wins
			// and later stores aren't read.
			value = store.read(name);
			if (null != value) {
				break;
			}
		}
		return value;
	}

	List<String> readAllStores(String name) {
		List<LicenseStore> stores = LicenseStores.forEdition(edition);
		// Keeps one entry per store, with null where a store has no value, so readFlags can
		// combine every copy.
		return stores.stream().map(s -> s.read(name)).collect(Collectors.toList());
	}

	@SuppressFBWarnings(value = {"CIPHER_INTEGRITY", "HARD_CODE_KEY", "PADDING_ORACLE"},
			justification = "Encryption is only used to store license keys, not user data")
	private String encrypt(String json) {
		byte[] dynIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		IvParameterSpec iv;
		SecretKeySpec skeySpec;
		Cipher cipher;
		byte[] encrypted = null;
		String base64 = null;
		try {
			for (int i = 0; i < dynIv.length; i++) {
				// Each IV byte gets the same offset, 2018 * 10 + 2 = 20182, which is 214 modulo
				// 256. The IV is therefore fixed and identical in encrypt and decrypt.
				dynIv[i] = (byte) ((dynIv[i] + getBaseYear() * 10 + getRevision()) % 256);
			}
			iv = new IvParameterSpec(dynIv);
			skeySpec = new SecretKeySpec(primaryKey, "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			// getBytes uses the platform default charset, matching new String in decrypt on the
			// same machine.
			encrypted = cipher.doFinal(json.getBytes());
			base64 = BaseEncoding.base64().encode(encrypted);
		} catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException
				| IllegalBlockSizeException | InvalidKeyException | BadPaddingException e) {
			Logger.error(e, "Trial encryption failure");
		}
		return base64;
	}

	@SuppressFBWarnings(value = {"CIPHER_INTEGRITY", "HARD_CODE_KEY", "PADDING_ORACLE"},
			justification = "Encryption is only used to store license keys, not user data")
	private String decrypt(String base64) {
		String decrypted = null;
		IvParameterSpec iv;
		SecretKeySpec skeySpec;
		Cipher cipher;
		byte[] dynIv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		byte[] decrypted_bytes;
		try {
			for (int i = 0; i < dynIv.length; i++) {
				dynIv[i] = (byte) ((dynIv[i] + getBaseYear() * 10 + getRevision()) % 256);
			}
			iv = new IvParameterSpec(dynIv);
			skeySpec = new SecretKeySpec(secondaryKey, "AES");
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
			// Malformed Base64 throws IllegalArgumentException, which is caught like the cipher
			// errors. Any failure returns null.
			decrypted_bytes = cipher.doFinal(BaseEncoding.base64().decode(base64));
			decrypted = new String(decrypted_bytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeyException
				| BadPaddingException | InvalidAlgorithmParameterException | IllegalArgumentException e) {
			Logger.error(e, "Trial decryption failed");
		}
		return decrypted;
	}

	public void deleteLicense() {
		String storeName = computeStoreKey();
		deleteFromStores(storeName);
		// Removes both the trial state and the flag from every store.
		deleteFromStores(getStoreName());
	}

	private void deleteFromStores(String storeName) {
		List<LicenseStore> stores = LicenseStores.forEdition(edition);
		for (LicenseStore store : stores) {
			try {
				store.delete(storeName);
			} catch (IOException ex) {
				Logger.warn(ex, "Warning: store.delete failed on {0}", store.toString());
			}
		}
	}

	public void updateLicense(boolean refreshing) {
		// getLicense already saves once; the state is saved again with the new refreshing value.
		// Nothing happens when no trial is loaded.
		DisplayInfoProvider license = getLicense();
		if (license instanceof TrialLicense) {
			TrialLicense tl = (TrialLicense) license;
			tl.setRefreshing(refreshing);
			saveLicense(tl);
		}
	}
}
