/*
 * Models the local trial with a start instant, a length in days and several flags, and converts it
 * to and from JSON through toString and parse. Its state is checked lazily: getStatus calls
 * updateState, which can only switch expired on, so just reading the status or the display text
 * may change what toString writes next. The edition is fixed to ULTIMATE, and trial and trial-used
 * are always true. The current time comes from TimeUtils.now.
 */
package t3.common.license.trial;

import java.time.Duration;
import java.time.Instant;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.pmw.tinylog.Logger;

import app.utils.Edition;
import t3.common.license.LicenseBase;
import t3.utils.time.TimeUtils;

/**
 * The free trial of the top edition kept on this machine: when it started and how many days it
 * lasts. It is active until its period has passed and expired after that (or once marked
 * expired); it is stored as JSON by {@link EncryptedLicenseStore}.
 */
public class TrialLicense extends LicenseBase {

    /**
     * One shared Gson instance, used only by toString.
     */
    private static final Gson GSON = new Gson();

    private Instant startTime;
    private int trialPeriod;
    /**
     * updateState only ever sets this flag, although setExpired can clear it.
     */
    private boolean expired;
    private boolean reactivated;
    private boolean newTrial;
    private boolean refreshing;

    public void setStartTime(Instant startTime) {
        this.startTime = startTime;
    }

    public Instant getStartTime() {
        return startTime;
    }

    /**
     * @param trialPeriod length of the trial in days
     */
    public void setTrialPeriod(int trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    /**
     * The length of the trial in days.
     */
    public int getTrialDays() {
        return trialPeriod;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isReactivated() {
        return reactivated;
    }

    public void setReactivated(boolean reactivated) {
        this.reactivated = reactivated;
    }

    public boolean isNewTrial() {
        return newTrial;
    }

    public void setNewTrial(boolean newTrial) {
        this.newTrial = newTrial;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /**
     * Marks the trial expired once its period has passed (or its start lies in the future, which
     * only a changed clock produces). An expired trial stays expired.
     */
    public void updateState() {
        // A trial with no start time is treated as expired.
        if (expired || startTime == null) {
            expired = true;
            return;
        }
        Instant now = TimeUtils.now();
        // Expired from the exact instant of start plus period onward: with a start at 10:00 and 7
        // days, 10:00 seven days later is already expired. A current time before the start also
        // expires it.
        if (now.isBefore(startTime) || !now.isBefore(startTime.plus(Duration.ofDays(trialPeriod)))) {
            expired = true;
        }
    }

    /**
     * Whole days left before the trial ends; 0 once it has ended.
     */
    public int getDaysLeft() {
        if (expired || startTime == null) {
            return 0;
        }
        // toDays truncates toward zero, so 10 days 19 hours left gives 10 and the last partial day
        // gives 0; a negative span is raised to 0.
        long left = Duration.between(TimeUtils.now(), startTime.plus(Duration.ofDays(trialPeriod))).toDays();
        return (int) Math.max(0, left);
    }

    @Override
    public Status getStatus() {
        // Updating first means a trial whose period has just run out reports EXPIRED here and
        // stays expired afterwards.
        updateState();
        return expired ? Status.EXPIRED : Status.ACTIVE;
    }

    @Override
    public Edition getEdition() {
        return Edition.ULTIMATE;
    }

    @Override
    public boolean isTrial() {
        return true;
    }

    @Override
    public boolean isTrialUsed() {
        return true;
    }

    @Override
    public String getDisplayInfoString() {
        // Goes through getStatus, so building this text can also mark the trial expired.
        return "License: " + getEdition().displayString() + " trial (" + trialPeriod + " days), status: "
                + getStatus().name().toLowerCase() + (startTime != null ? ", started: " + startTime : "");
    }

    /**
     * The stored JSON form of the trial.
     */
    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        // With no start time, parse reads the stored form back with a null start time.
        json.addProperty("startTime", startTime == null ? null : startTime.toString());
        json.addProperty("trialPeriod", trialPeriod);
        json.addProperty("expired", expired);
        json.addProperty("reactivated", reactivated);
        json.addProperty("newTrial", newTrial);
        json.addProperty("refreshing", refreshing);
        return GSON.toJson(json);
    }

    /**
     * Reads the stored JSON form; null when it can't be read.
     */
    public static TrialLicense parse(String json) {
        try {
            // Text that isn't a JSON object throws here and yields null.
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            TrialLicense trial = new TrialLicense();
            trial.startTime = object.has("startTime") && !object.get("startTime").isJsonNull()
                    ? Instant.parse(object.get("startTime").getAsString()) : null;
            // A missing period gives 0 days, which makes updateState expire the trial at once.
            trial.trialPeriod = object.has("trialPeriod") ? object.get("trialPeriod").getAsInt() : 0;
            // Unlike the other flags, a missing "expired" field counts as true, so a stored form
            // without it never yields an active trial.
            trial.expired = !object.has("expired") || object.get("expired").getAsBoolean();
            trial.reactivated = object.has("reactivated") && object.get("reactivated").getAsBoolean();
            trial.newTrial = object.has("newTrial") && object.get("newTrial").getAsBoolean();
            trial.refreshing = object.has("refreshing") && object.get("refreshing").getAsBoolean();
            return trial;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | java.time.format.DateTimeParseException e) {
            // Unreadable stored data is logged and returned as null for the caller to handle.
            Logger.error(e, "Stored trial can't be read");
            return null;
        }
    }
}
