/*
 * Holds the process-wide AES key and the code to make, load and use it. current falls back lazily
 * to defaultKey, which reads or creates a Base64 key file; forMasterPassword instead stretches a
 * password into a key with a stored salt, and setCurrent swaps which key is active. encrypt and
 * decrypt use whichever instance they are called on and keep the IV at the front of each output.
 * Both files live in a crypto subfolder of the app data folder, which is created on demand.
 */
package t3.utils.crypto;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import app.utils.AppDirectories;

/**
 * The AES key that protects data the program stores (passwords, caches): either the default key,
 * made at random once and kept in the app data folder, or a private key derived from the user's
 * master password (PBKDF2, with a salt kept beside it). Data is encrypted with AES/GCM; each
 * result starts with its random IV.
 */
public final class CryptoKey {

    static final String FOLDER = "crypto";
    static final String DEFAULT_KEY_FILE = "default.key";
    static final String SALT_FILE = "master.salt";
    /**
     * With a 12-byte IV and a 128-bit tag, every encrypt output is 12 + plaintext length + 16
     * bytes long.
     */
    static final int IV_BYTES = 12;
    static final int TAG_BITS = 128;
    static final int PBKDF2_ITERATIONS = 210_000;

    /**
     * Read and written only inside the synchronized static methods, so it is guarded by the class
     * lock.
     */
    private static CryptoKey current;

    private final SecretKey key;
    private final KeyStoreType type;

    private CryptoKey(SecretKey key, KeyStoreType type) {
        this.key = key;
        this.type = type;
    }

    /**
     * The key in use: the one set last, or the default key.
     */
    public static synchronized CryptoKey current() {
        if (current == null) {
            current = defaultKey();
        }
        return current;
    }

    public static synchronized void setCurrent(CryptoKey key) {
        current = key;
    }

    /**
     * The program's default key; made on first use.
     */
    public static synchronized CryptoKey defaultKey() {
        try {
            Path file = folder().resolve(DEFAULT_KEY_FILE);
            byte[] bytes;
            // A key file that already exists is reused, so data encrypted in earlier runs stays
            // readable; malformed Base64 throws IllegalArgumentException, which is rethrown as
            // IllegalStateException below.
            if (Files.isRegularFile(file)) {
                bytes = Base64.getDecoder().decode(Files.readString(file).trim());
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                bytes = generator.generateKey().getEncoded();
                Files.writeString(file, Base64.getEncoder().encodeToString(bytes));
            }
            return new CryptoKey(new SecretKeySpec(bytes, "AES"), KeyStoreType.DefaultKeyStore);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The default encryption key can't be read or made", e);
        }
    }

    /**
     * The private key of this master password.
     */
    public static synchronized CryptoKey forMasterPassword(char[] password) throws GeneralSecurityException, IOException {
        Path saltFile = folder().resolve(SALT_FILE);
        byte[] salt;
        // The salt is made once and then reused, so the same password always derives the same key;
        // after deletePrivateKeyStore removes the file, the next call derives a different key.
        if (Files.isRegularFile(saltFile)) {
            salt = Base64.getDecoder().decode(Files.readString(saltFile).trim());
        } else {
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            Files.writeString(saltFile, Base64.getEncoder().encodeToString(salt));
        }
        PBEKeySpec spec = new PBEKeySpec(password, salt, PBKDF2_ITERATIONS, 256);
        try {
            byte[] bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new CryptoKey(new SecretKeySpec(bytes, "AES"), KeyStoreType.PrivateKeyStore);
        } finally {
            spec.clearPassword();
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Forgets the master password's salt, so that the private key can't be made again.
     */
    public static synchronized void deletePrivateKeyStore() {
        try {
            Files.deleteIfExists(folder().resolve(SALT_FILE));
        } catch (IOException e) {
            throw new IllegalStateException("The private key store can't be deleted", e);
        }
    }

    public KeyStoreType getType() {
        return type;
    }

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A fresh random IV for every call, because GCM must not reuse an IV with the same key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        byte[] sealed = cipher.doFinal(plain);
        // Layout is the IV first, then the ciphertext with the GCM tag; decrypt reads the IV back
        // from the first IV_BYTES.
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    public byte[] decrypt(byte[] data) throws GeneralSecurityException {
        // Input this short can't hold an IV; data that was altered or encrypted with another key
        // fails later in doFinal with AEADBadTagException.
        if (data.length < IV_BYTES) {
            throw new GeneralSecurityException("Encrypted data is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
        return cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
    }

    private static Path folder() throws IOException {
        Path appData = AppDirectories.getAppDataDir();
        if (appData == null) {
            throw new IOException("The app data folder is not available");
        }
        // createDirectories also succeeds when the folder already exists, so every call can go
        // through it.
        return Files.createDirectories(appData.resolve(FOLDER));
    }
}
