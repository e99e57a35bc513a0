/*
 * Holds one licence key split into data and signature. load decodes and splits the text,
 * setPublicKey supplies the vendor key, and isSignatureValid checks the signature over the data,
 * so both load and setPublicKey must come before the check. getLicenseData and toLicense re-run
 * the check on every call and throw when it fails, so data leaves this class through them only
 * after a successful verification.
 */
package t3.common.license.registration;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

/**
 * A registered licence key: Base64 content between "---" marker lines. The content holds the
 * licence data (a properties text, see {@link LicenseInfo}) and the vendor's SHA256withRSA
 * signature over it: a 4-byte big-endian data length, the data (UTF-8), then the signature.
 * The data counts only once {@link #isSignatureValid()} has checked the signature with the
 * vendor's public key.
 */
public class SignedLicense {

    private byte[] data;
    private byte[] signature;
    private PublicKey publicKey;

    /**
     * The Base64 content of a key: marker lines and all whitespace removed.
     */
    public static String contentOf(String licenseKey) {
        if (licenseKey == null) {
            return "";
        }
        // The first pattern deletes every line that starts with "---" after optional whitespace;
        // the second removes all remaining whitespace, including line breaks. A null key gives no
        // content, which load then rejects as too short.
        return licenseKey.replaceAll("(?m)^\\s*---.*$", "").replaceAll("\\s", "");
    }

    /**
     * Reads a key, with or without its marker lines.
     *
     * @throws SecurityException when the text is not a signed licence
     */
    public void load(String licenseKey) {
        byte[] content;
        try {
            content = Base64.getDecoder().decode(contentOf(licenseKey));
        } catch (IllegalArgumentException e) {
            throw new SecurityException("The license key is not valid Base64.", e);
        }
        if (content.length < 4) {
            throw new SecurityException("The license key is too short.");
        }
        // Example: 300 decoded bytes whose first four give 40 yield data bytes 4 to 43 and a
        // 256-byte signature from byte 44 to byte 299.
        int length = ByteBuffer.wrap(content, 0, 4).getInt();
        // The stated length must fit inside the content; zero, negative or oversized values are
        // rejected before anything is copied.
        if (length <= 0 || length > content.length - 4) {
            throw new SecurityException("The license key is malformed.");
        }
        data = Arrays.copyOfRange(content, 4, 4 + length);
        signature = Arrays.copyOfRange(content, 4 + length, content.length);
        if (signature.length == 0) {
            throw new SecurityException("The license key is not signed.");
        }
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public boolean isSignatureValid() {
        // Without loaded data or a key there is nothing to check, so the answer is false rather
        // than an exception.
        if (data == null || publicKey == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The licence data; call only after the signature was checked.
     */
    public String getLicenseData() {
        if (!isSignatureValid()) {
            throw new SecurityException("License verification failed.");
        }
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The licence this key grants.
     */
    LicenseInfo toLicense(LicenseManager manager) {
        return LicenseInfo.parse(getLicenseData());
    }
}
