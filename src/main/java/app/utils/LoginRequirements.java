/*
 * Reduces the licence flags to a single yes or no on whether the user must first deal with the
 * licence.
 */
package app.utils;

/**
 * Decides at start whether the user must act on the licence before using the program.
 */
public final class LoginRequirements {

    private LoginRequirements() {
    }

    /**
     * True when the licence in force does not let the program be used: a trial or a commercial
     * licence whose edition is no longer valid, or no licence at all.
     *
     * @param trial           the licence is a trial
     * @param commercial      the licence is a paid licence
     * @param editionInvalid  the edition's licence is not valid (expired, revoked...)
     * @param none            there is no licence
     */
    public static boolean isLicenseRequired(boolean trial, boolean commercial, boolean editionInvalid, boolean none) {
        // Having no licence forces the requirement whatever the other flags say.
        if (none) {
            return true;
        }
        // An invalid edition counts only for trial or commercial licences. A valid trial or
        // commercial licence needs nothing.
        return (trial || commercial) && editionInvalid;
    }
}
