/*
 * Builds the tech support link by starting from AppConfig.SUPPORT_URL and appending query
 * parameters for email, company, name, edition, version, operating system and priority support.
 * Each getter returns null when its value cannot be found, and appendParam skips blank values, so
 * a missing detail simply leaves its parameter out. License-dependent getters first consult
 * isUnavailable, which reads the current license info from AppRuntime. Version and operating
 * system are always looked up regardless of license state.
 */
package t3.utils.support;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.account.AccountDetails;
import t3.common.account.AccountDetailsHolder;
import t3.common.license.DisplayInfoProvider;
import t3.common.license.EvaluationInfo;
import t3.common.license.support.SupportLicense;
import t3.common.license.support.SupportTier;
import t3.common.license.unlicensed.UnlicensedInfo;
import app.utils.AppConfig;
import app.utils.AppRuntime;
import app.utils.Platform;
import t3.utils.settings.AppSettings;

/**
 * Utility class for building the tech support URL.
 */
public class SupportUrlBuilder {
    private SupportUrlBuilder() {
    }

    /**
     * url must be reassigned after each step because appendParam returns a value built from a
     * fresh AppConfig and does not change the one passed in.
     */
    public static AppConfig buildTechSupportUrl() {
        AppConfig url = AppConfig.SUPPORT_URL;
        url = appendParam(url, "email", getEmail());
        url = appendParam(url, "company", getCompany());
        url = appendParam(url, "firstname", getFirstName());
        url = appendParam(url, "lastname", getLastName());
        url = appendParam(url, "TICKET.studio_3t_edition", getEditionName());
        url = appendParam(url, "TICKET.studio_3t_version", getVersion());
        url = appendParam(url, "TICKET.operating_system", getOperatingSystem());
        url = appendParam(url, "TICKET.priority_support", getPrioritySupport());
        Logger.debug("Generated url:" + url.getUrl());
        return url;
    }

    /**
     * Requires a non-null url, or requireNonNull throws NullPointerException. A null, empty or
     * whitespace-only key or value returns the input unchanged; for example, a null email adds no
     * email parameter.
     */
    private static AppConfig appendParam(AppConfig url, String key, String value) {
        Objects.requireNonNull(url);
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            Logger.debug("key or value is blank to generate query param for tech support url");
            return url;
        }
        String urlString = url.getUrl();
        return new AppConfig(urlString).withParam(key, value);
    }

    /**
     * For a support license the email comes from app settings. Otherwise it comes from the stored
     * account details, giving null when none are stored.
     */
    private static String getEmail() {
        if (isUnavailable()) {
            return null;
        }
        if (isSupportLicense()) {
            return AppSettings.getInstance().getEmail();
        }
        AccountDetails accountDetails = AccountDetailsHolder.INSTANCE.getAccountDetails();
        String email = null;
        if (accountDetails != null) {
            email = accountDetails.getEmail();
        }
        return email;
    }

    private static String getCompany() {
        if (isUnavailable()) {
            return null;
        }
        if (isSupportLicense()) {
            // The cast holds because isSupportLicense has just confirmed the type.
            return ((SupportLicense) licenseInfo()).getCompany();
        }
        return null;
    }

    private static String getFirstName() {
        if (isUnavailable()) {
            return null;
        }
        if (isSupportLicense()) {
            return AppSettings.getInstance().getFirstName();
        }
        return null;
    }

    private static String getLastName() {
        if (isUnavailable()) {
            return null;
        }
        if (isSupportLicense()) {
            return AppSettings.getInstance().getLastName();
        }
        return null;
    }

    private static String getEditionName() {
        if (isUnavailable()) {
            return null;
        }
        // Unlike company, names and priority, the edition is sent for any available license info,
        // not only for support licenses.
        return licenseInfo().getEdition().toString();
    }

    private static String getVersion() {
        // Does not depend on the license, so it is sent even when license details are unavailable.
        return AppRuntime.getInstallation().getVersion();
    }

    private static String getOperatingSystem() {
        // The Platform constant name is lower-cased and then capitalized; for example, a constant
        // named LINUX would be sent as "Linux". "other" counts as unknown and is omitted.
        String osName = Platform.get().name().toLowerCase();
        if ("other".equals(osName)) {
            Logger.warn("os name not found");
            return null;
        }
        return StringUtils.capitalize(osName);
    }

    private static String getPrioritySupport() {
        if (isUnavailable()) {
            return null;
        }
        if (isSupportLicense()) {
            SupportLicense license = (SupportLicense) licenseInfo();
            // Only the PRIORITY tier sends "true"; every other tier, like every non-support
            // license, omits the parameter.
            if (SupportTier.PRIORITY.equals(license.getSupportTier())) {
                return Boolean.TRUE.toString();
            }
        }
        return null;
    }

    private static boolean isSupportLicense() {
        return licenseInfo() instanceof SupportLicense;
    }

    /**
     * Fetched anew on every call and may be null, which is why isUnavailable checks for null
     * before any getter dereferences it.
     */
    private static DisplayInfoProvider licenseInfo() {
        return AppRuntime.getLicenseInfoOrNull();
    }

    // only evaluation or unlicensed info that is not invalid provides user details (none before a
    // licence is set, e.g. in the activation wizard's troubleshooting page)
    private static boolean isUnavailable() {
        // Null or invalid license info suppresses every license-dependent detail.
        if (licenseInfo() == null || licenseInfo().isInvalid()) {
            return true;
        }
        return  !(licenseInfo() instanceof EvaluationInfo) && !(licenseInfo() instanceof UnlicensedInfo);
    }

}
