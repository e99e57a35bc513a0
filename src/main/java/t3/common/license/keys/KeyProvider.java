/*
 * Supplies the public key for checking licence signatures as a lazily loaded singleton. The first
 * successful getPublicKey call reads and decodes the build resource, and later calls reuse the
 * cached key.
 */
package t3.common.license.keys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The vendor's public key that licence keys are signed against. It is part of the build, as the
 * resource {@value #RESOURCE} (an X.509 RSA key, Base64); a build without it accepts no licence
 * key. It is read from the build only, never from settings.
 */
public final class KeyProvider {

    static final String RESOURCE = "/t3/common/license/keys/license-public-key.txt";

    private static final KeyProvider INSTANCE = new KeyProvider();

    private PublicKey publicKey;

    private KeyProvider() {
    }

    public static KeyProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @throws SecurityException when the build holds no readable key
     */
    public synchronized PublicKey getPublicKey() {
        // A failed read leaves the field null because readKey throws, so every later call tries
        // the resource again.
        if (publicKey == null) {
            publicKey = readKey();
        }
        return publicKey;
    }

    private static PublicKey readKey() {
        try (InputStream in = KeyProvider.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new SecurityException("This build holds no licence verification key.");
            }
            // Strips header and footer lines of the -----BEGIN ...----- form and all whitespace,
            // so both bare Base64 text and PEM-wrapped text decode.
            String text = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // I/O errors, an unknown algorithm, a bad key spec and malformed Base64 all become a
            // SecurityException, which LicenseManager catches so that the key counts as
            // unverifiable.
            throw new SecurityException("The licence verification key can't be read.", e);
        }
    }
}
