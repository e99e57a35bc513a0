/*
 * Turns verified licence text into a LicenseDetails. isWellFormed checks the text, parse throws
 * SecurityException when that check fails, and the private constructor reads each field through
 * small helpers. The text is loaded with java.util.Properties, so key=value lines, comments and
 * escapes follow that format. The status is fixed at construction from the system clock and does
 * not change while the object lives, and renewable is always false.
 */
package t3.common.license.registration;

import java.io.IOException;
import java.io.StringReader;
import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Properties;

import app.utils.Edition;
import t3.common.license.legacy.LegacyLicense;
import t3.common.license.model.LicenseDetails;
import t3.common.licensing.legacy.LicenseWithExpiry;

/**
 * A registered licence key, read from its verified licence data. The data is a properties text
 * with the keys {@code licenseId}, {@code licensee}, {@code edition} (an {@link Edition} name),
 * optional {@code expiryDate} (yyyy-MM-dd) and {@code trial} (true/false). The state follows from
 * the expiry date: expired after it, active until then.
 */
public class LicenseInfo extends LicenseDetails implements LegacyLicense, LicenseWithExpiry {

    private LicenseInfo(Properties data, Clock clock) {
        // Trial is true only when the value is "true", in any letter case; a missing or any other
        // value gives false.
        super(data.getProperty("licenseId"), data.getProperty("licensee"), edition(data), status(data, clock),
                expiryDate(data), Boolean.parseBoolean(data.getProperty("trial", "false")), false);
    }

    /**
     * Reads verified licence data.
     *
     * @throws SecurityException when the data is not a well-formed licence
     */
    public static LicenseInfo parse(String licenseData) {
        if (!isWellFormed(licenseData)) {
            throw new SecurityException("The license data is not well formed.");
        }
        // isWellFormed has already shown the edition and expiry date to be readable, so the
        // helpers the constructor calls do not throw here.
        return new LicenseInfo(read(licenseData), Clock.systemDefaultZone());
    }

    /** True when the data names a licensee and a known edition, with a readable expiry date if any. */
    public static boolean isWellFormed(String licenseData) {
        if (licenseData == null || licenseData.isBlank()) {
            return false;
        }
        // read returns null for text that Properties rejects, such as a malformed Unicode escape.
        Properties data = read(licenseData);
        if (data == null || isBlank(data.getProperty("licensee")) || isBlank(data.getProperty("edition"))) {
            return false;
        }
        try {
            // After trimming, the edition must match an enum constant name exactly; an unknown
            // name ends in the catch as IllegalArgumentException.
            Edition.valueOf(data.getProperty("edition").trim());
            expiryDate(data);
            return true;
        } catch (IllegalArgumentException | DateTimeParseException e) {
            return false;
        }
    }

    private static Properties read(String licenseData) {
        Properties data = new Properties();
        try {
            data.load(new StringReader(licenseData));
            return data;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Edition edition(Properties data) {
        return Edition.valueOf(data.getProperty("edition").trim());
    }

    private static LocalDate expiryDate(Properties data) {
        String value = data.getProperty("expiryDate");
        return isBlank(value) ? null : LocalDate.parse(value.trim());
    }

    private static Status status(Properties data, Clock clock) {
        LocalDate expiry = expiryDate(data);
        // Expired only after the expiry day: on the expiry day itself the licence is still active,
        // and from the next day on it is expired. No expiry date means active.
        return expiry != null && LocalDate.now(clock).isAfter(expiry) ? Status.EXPIRED : Status.ACTIVE;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
