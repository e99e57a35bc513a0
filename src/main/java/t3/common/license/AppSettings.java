/*
 * Fixed licence terms. getTrialPeriod returns the trial constant so the terms can be handed to the
 * licence classes as an instance.
 */
package t3.common.license;

/**
 * Licence terms built into this version of the product: how long a trial lasts. These are fixed
 * in the build and are not user settings.
 */
public final class AppSettings {

    /**
     * Length of the free trial in days.
     */
    public static final int TRIAL_PERIOD_DAYS = 14;

    public int getTrialPeriod() {
        return TRIAL_PERIOD_DAYS;
    }
}
