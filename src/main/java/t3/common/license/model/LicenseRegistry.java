/*
 * Holds the account licence in one process-wide instance, together with when the server last
 * confirmed it and whether the program runs offline. All methods synchronize on that instance, so
 * a background refresh and reads from the UI see one consistent state. setCurrentLicense stamps
 * the confirmation time, and clear drops both the licence and the stamp. isOnlineCheckDue combines
 * the three fields to tell whether the server should be asked again.
 */
package t3.common.license.model;

import java.time.Duration;
import java.time.Instant;

import t3.common.license.DisplayInfoProvider;
import t3.common.license.registration.LicenseInfo;

/**
 * The licence the licence server assigned to the signed-in account, for this run of the
 * program. Only a licence whose vendor signature was verified is taken; it is kept in memory
 * only, so every start asks the server again.
 */
public final class LicenseRegistry {

    /** How long a licence confirmed by the server counts before it must be confirmed again. */
    static final Duration ONLINE_CHECK_INTERVAL = Duration.ofDays(1);

    private static final LicenseRegistry INSTANCE = new LicenseRegistry();

    /**
     * Starts as NONE and is never null; NONE is compared by identity below.
     */
    private DisplayInfoProvider currentLicense = DisplayInfoProvider.NONE;
    private Instant lastOnlineCheck;
    private boolean offline;

    private LicenseRegistry() {
    }

    public static LicenseRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * The account's licence; NONE when nobody is signed in or the server assigned none.
     */
    public synchronized DisplayInfoProvider getCurrentLicense() {
        return currentLicense;
    }

    /**
     * Takes the licence the server confirmed (already verified against the vendor key).
     */
    public synchronized void setCurrentLicense(LicenseInfo license) {
        // A null licence stores NONE, but the confirmation time is stamped either way.
        this.currentLicense = license == null ? DisplayInfoProvider.NONE : license;
        this.lastOnlineCheck = Instant.now();
    }

    /**
     * Forgets the account's licence (sign-out, deactivation).
     */
    public synchronized void clear() {
        currentLicense = DisplayInfoProvider.NONE;
        lastOnlineCheck = null;
    }

    /**
     * True when an account licence is held and its last confirmation is older than a day.
     */
    public synchronized boolean isOnlineCheckDue() {
        // Offline mode and having no licence both suppress the check; clear does not reset the
        // offline flag.
        if (offline || currentLicense == DisplayInfoProvider.NONE) {
            return false;
        }
        // Due when never stamped, or once strictly more than one day has passed since the stamp: a
        // licence confirmed at 09:00 is due from just after 09:00 the next day.
        return lastOnlineCheck == null || Instant.now().isAfter(lastOnlineCheck.plus(ONLINE_CHECK_INTERVAL));
    }

    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized boolean isOffline() {
        return offline;
    }
}
