/*
 * Produces the stored form of a licence key by delegating to SignedLicense.contentOf, so storing
 * and loading strip the marker lines in the same way.
 */
package t3.common.license.registration;

/**
 * The stored form of a registered licence key: its signed content without the marker lines and
 * line breaks, as one Base64 string. {@link SignedLicense#load(String)} reads both forms.
 */
final class LicenseEncoder {

    private LicenseEncoder() {
    }

    static String encode(String licenseKey) {
        return SignedLicense.contentOf(licenseKey);
    }
}
