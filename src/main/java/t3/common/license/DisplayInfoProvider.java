/*
 * Defines the licence answers as default methods built on getStatus, getEdition and isTrial, so an
 * implementer need override only those. Edition checks go through grantedEdition, which falls back
 * to FREE unless the status is valid. NONE (a LicenseBase) and EMPTY are shared instances that
 * callers compare by identity.
 */
package t3.common.license;

import app.utils.Edition;
import app.utils.Feature;

/**
 * Something that describes the licence or account in force and can be shown to the user: a
 * licence (edition, status, trial...) or the signed-in user's details. Every answer defaults to
 * the most restrictive one; edition checks count only while the status is valid, the same rule
 * as AppRuntime.hasFeature.
 */
public interface DisplayInfoProvider {

    /**
     * State of a licence.
     */
    enum Status {
        /** No licence at all. */
        NONE,
        /** Valid and in force. */
        ACTIVE,
        /** Valid, with limits (e.g. outside its update period or close to its end). */
        RESTRICTED,
        /**
         * Past its last day. It is not valid, so it grants only FREE features.
         */
        EXPIRED,
        /** A licence type this version no longer accepts. */
        NO_LONGER_SUPPORTED,
        /** Malformed, revoked or failed verification. */
        INVALID,
        /** Could not be checked (e.g. licence server out of reach). */
        UNAVAILABLE;

        /**
         * Only ACTIVE and RESTRICTED are valid. NONE, EXPIRED, NO_LONGER_SUPPORTED, INVALID and
         * UNAVAILABLE all count as invalid, so a licence that could not be checked also drops
         * features to FREE.
         */
        public boolean isValid() {
            return this == ACTIVE || this == RESTRICTED;
        }

        public boolean isOk() {
            return isValid();
        }

        public boolean isActive() {
            return this == ACTIVE;
        }

        public boolean isRestricted() {
            return this == RESTRICTED;
        }

        public boolean isExpired() {
            return this == EXPIRED;
        }

        public boolean isNoLongerSupported() {
            return this == NO_LONGER_SUPPORTED;
        }
    }

    /** No licence. */
    LicenseBase NONE = new LicenseBase();

    /** No signed-in user. */
    DisplayInfoProvider EMPTY = new DisplayInfoProvider() {
        @Override
        public String getDisplayInfoString() {
            return "User: not signed in";
        }

        @Override
        public String toString() {
            return "EMPTY";
        }
    };

    default Status getStatus() {
        return Status.NONE;
    }

    /**
     * The edition the licence names (FREE when it names none).
     */
    default Edition getEdition() {
        return Edition.FREE;
    }

    /**
     * A few lines describing this licence or user, for support and diagnostics.
     */
    default String getDisplayInfoString() {
        // Example: a PRO trial in ACTIVE status yields "License: " plus PRO's display string, then
        // " (trial)", then ", status: active".
        return "License: " + getEdition().displayString() + (isTrial() ? " (trial)" : "") + ", status: "
                + getStatus().name().toLowerCase();
    }

    /**
     * The edition whose features this licence grants: its own edition while valid, else FREE.
     */
    private Edition grantedEdition() {
        // Example: an EXPIRED ULTIMATE licence grants FREE, so isUltimateEdition, isPremium and
        // hasDataMasking all answer as they would for FREE.
        return isValid() ? getEdition() : Edition.FREE;
    }

    default boolean isValid() {
        return getStatus().isValid();
    }

    default boolean isInvalid() {
        return !isValid();
    }

    default boolean isActive() {
        return getStatus().isActive();
    }

    default boolean isRestricted() {
        return getStatus().isRestricted();
    }

    default boolean isUnavailable() {
        return getStatus() == Status.UNAVAILABLE;
    }

    default boolean isNone() {
        return getStatus() == Status.NONE;
    }

    /**
     * True when any licence is present, valid or not.
     */
    default boolean isLicensed() {
        return !isNone();
    }

    default boolean isTrial() {
        return false;
    }

    /**
     * True when this user or installation has already had its free trial.
     */
    default boolean isTrialUsed() {
        return false;
    }

    default boolean isProofOfConcept() {
        return false;
    }

    /**
     * True when the user may not change the licence (fixed by an administrator).
     */
    default boolean isLocked() {
        return false;
    }

    /**
     * True when the licence is assigned and managed by an organisation.
     */
    default boolean isManaged() {
        return false;
    }

    default boolean isGlobalToolbarDisabled() {
        return false;
    }

    /**
     * A valid, paid licence that is not a trial.
     */
    default boolean isFullLicense() {
        // Example: a RESTRICTED PRO licence that is not a trial counts. Any trial, any FREE
        // edition and any invalid status do not.
        return isValid() && !isTrial() && getEdition() != Edition.FREE;
    }

    /**
     * A paid licence: valid, not a trial, of a paid edition.
     */
    default boolean isCommercial() {
        return isFullLicense();
    }

    /**
     * True when continuing after this licence needs a purchase (a trial, or no valid licence).
     */
    default boolean requiresPurchase() {
        // Both a valid trial and NONE need a purchase, since NONE is not valid.
        return isTrial() || !isValid();
    }

    default boolean isFree() {
        // Unlike isCommunity, this is also true for any invalid licence, because an invalid
        // licence grants FREE.
        return grantedEdition() == Edition.FREE;
    }

    default boolean isFreeEdition() {
        return grantedEdition() == Edition.FREE;
    }

    /**
     * A valid licence of the free Community edition.
     */
    default boolean isCommunity() {
        // Checks the licence's own edition together with a valid status, so neither NONE nor an
        // expired FREE licence counts as Community.
        return isValid() && getEdition() == Edition.FREE;
    }

    default boolean isBasic() {
        return grantedEdition() == Edition.BASIC;
    }

    default boolean isLiteEdition() {
        return grantedEdition() == Edition.BASIC;
    }

    /**
     * A valid licence of any paid edition.
     */
    default boolean isPremium() {
        return grantedEdition() != Edition.FREE;
    }

    default boolean isEnterprise() {
        return grantedEdition() == Edition.ENTERPRISE;
    }

    default boolean isUltimateEdition() {
        // Compares using Edition's ordering, so any edition ordered after ULTIMATE also counts.
        return grantedEdition().compareTo(Edition.ULTIMATE) >= 0;
    }

    default boolean hasUltimateLicense() {
        return isUltimateEdition();
    }

    default boolean hasDataMasking() {
        // Feature checks ask the granted edition, so an invalid licence gets only the features
        // that FREE has.
        return grantedEdition().hasFeature(Feature.DATA_MASKING);
    }

    default boolean allowsAiHelper() {
        return grantedEdition().hasFeature(Feature.AI_HELPER);
    }

    default boolean includesAiHelperPlus() {
        return grantedEdition().hasFeature(Feature.AI_HELPER_PLUS);
    }
}
