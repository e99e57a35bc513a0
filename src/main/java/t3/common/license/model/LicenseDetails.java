/*
 * Immutable value holder for one licence as the licence service reports it, which other code reads
 * through the getters and shows through the display string. The constructor replaces a null
 * edition and a null status, so callers of getEdition and getStatus never see null. Id, licensee
 * and expiry date may stay null and are then left out of the display text. Days left are counted
 * against a clock the caller supplies, so they can be computed for any chosen "today".
 */
package t3.common.license.model;

import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import app.utils.Edition;
import t3.common.license.DisplayInfoProvider;

/**
 * A licence as the licence service describes it: its id, licensee, edition, state, expiry date
 * and whether it can still be renewed.
 */
public class LicenseDetails implements DisplayInfoProvider {

    private final String licenseId;
    private final String licensee;
    private final Edition edition;
    private final Status status;
    private final LocalDate expiryDate;
    private final boolean trial;
    private final boolean renewable;

    public LicenseDetails(String licenseId, String licensee, Edition edition, Status status, LocalDate expiryDate,
            boolean trial, boolean renewable) {
        this.licenseId = licenseId;
        this.licensee = licensee;
        // A missing edition falls back to FREE and a missing status to NONE; getDisplayInfoString
        // relies on both being non-null.
        this.edition = edition == null ? Edition.FREE : edition;
        this.status = status == null ? Status.NONE : status;
        this.expiryDate = expiryDate;
        this.trial = trial;
        this.renewable = renewable;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getLicensee() {
        return licensee;
    }

    @Override
    public Edition getEdition() {
        return edition;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    /** The last day of the licence, or null when it does not expire. */
    public LocalDate getExpiryDate() {
        return expiryDate;
    }

    @Override
    public boolean isTrial() {
        return trial;
    }

    /** True when the licence may still be renewed (e.g. a restricted licence near its end). */
    public boolean canRenew() {
        return renewable;
    }

    /**
     * Days from today (by the clock) to the expiry date: 0 on the last day, negative once expired,
     * {@link Integer#MAX_VALUE} when the licence does not expire.
     */
    public int getDaysLeft(Clock clock) {
        // No expiry date means the licence never runs out, reported as the largest int so that
        // checks such as "fewer than 7 days left" come out false.
        if (expiryDate == null) {
            return Integer.MAX_VALUE;
        }
        // Counts calendar days in the clock's zone: expiry three days after today gives 3, expiry
        // today gives 0, and expiry yesterday gives -1.
        return (int) ChronoUnit.DAYS.between(LocalDate.now(clock), expiryDate);
    }

    @Override
    public String getDisplayInfoString() {
        // Optional parts are appended only when present, e.g. an active non-trial licence with
        // only an id reads "License: <edition text>, status: active, id: <id>".
        return "License: " + edition.displayString() + (trial ? " (trial)" : "") + ", status: "
                + status.name().toLowerCase() + (licenseId != null ? ", id: " + licenseId : "")
                + (licensee != null ? ", licensee: " + licensee : "")
                + (expiryDate != null ? ", expires: " + expiryDate : "");
    }

    @Override
    public String toString() {
        // Logs and string concatenation show the same text as the display info.
        return getDisplayInfoString();
    }
}
