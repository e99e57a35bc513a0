/*
 * Every getter rereads its policy at call time, so nothing is cached and a changed property takes
 * effect on the next call. Boolean policies go through isTrue, where only the text true, in any
 * case, counts as set; isUpdateCheckDisabled instead keeps an unset policy apart from false.
 * String policies return the raw value.
 */
package t3.utils.ai;

import java.util.Locale;

/**
 * Administrator policies set for the installation: each is read from the system property
 * {@code 3t.policy.<name>} or, when absent, from the environment variable {@code T3_<NAME>}
 * (upper case, dots as underscores). They can switch off the AI helper, update checks, telemetry,
 * team sharing and password reveal, and supply a licence key and feature flags.
 */
public final class AiHelperSupport {
    static final String AI_HELPER_BLOCKED = "aiHelper.blocked";
    static final String UPDATE_CHECK_DISABLED = "updateCheck.disabled";
    static final String TELEMETRY_DISABLED = "telemetry.disabled";
    static final String ELDEREX_DISABLED = "teamSharing.disabled";
    static final String PASSWORD_REVEAL_DISABLED = "passwordReveal.disabled";
    static final String LICENSE_KEY = "licenseKey";
    static final String FEATURE_FLAGS = "featureFlags";

    private AiHelperSupport() {
    }

    /**
     * The policy's value, or null when it isn't set.
     */
    static String read(String name) {
        // A system property wins over the environment, even when it is set to false.
        final String property = System.getProperty("3t.policy." + name);
        if (property != null) {
            return property;
        }
        // Example: teamSharing.disabled becomes T3_TEAMSHARING_DISABLED; Locale.ROOT keeps the
        // upper-casing the same in every locale.
        return System.getenv("T3_" + name.replace('.', '_').toUpperCase(Locale.ROOT));
    }

    private static boolean isTrue(String name) {
        // Null and any text other than true, ignoring case, give false, so an unset or mistyped
        // policy reads as off.
        return Boolean.parseBoolean(read(name));
    }

    public static boolean isAiHelperBlocked() {
        return isTrue(AI_HELPER_BLOCKED);
    }

    /**
     * Same policy as {@link #isAiHelperBlocked()}.
     */
    public static boolean isBlocked() {
        return isAiHelperBlocked();
    }

    /**
     * TRUE or FALSE when the administrator set the policy, null when it is not set.
     */
    public static Boolean isUpdateCheckDisabled() {
        final String value = read(UPDATE_CHECK_DISABLED);
        // Boolean.valueOf maps any text other than true to FALSE, so only an unset policy gives
        // null.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static boolean isTelemetryDisabled() {
        return isTrue(TELEMETRY_DISABLED);
    }

    /**
     * True when usage data may be recorded, i.e. telemetry is not disabled by policy.
     */
    public static boolean isAvailable() {
        // Inverse of the telemetry policy, so an unset policy means available.
        return !isTelemetryDisabled();
    }

    public static boolean isEldeRexDisabled() {
        return isTrue(ELDEREX_DISABLED);
    }

    public static boolean isPasswordRevealDisabled() {
        return isTrue(PASSWORD_REVEAL_DISABLED);
    }

    /**
     * The licence key supplied by the administrator, or null.
     */
    public static String getLicenseKey() {
        return read(LICENSE_KEY);
    }

    /**
     * Feature flags as "key=value,..." supplied by the administrator, or null.
     */
    public static String getFeatureFlagsVariable() {
        return read(FEATURE_FLAGS);
    }
}
