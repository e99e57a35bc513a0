/*
 * Probes and changes one database's profiler through the driver and turns server error codes into
 * ProfilerException messages. getStatus makes two independent probes, and the shared handle method
 * decides for each whether a failure is a refusal or a hard error. applyProfiling sends the level
 * change, then reuses getInfo to read the settings back, and describe turns those settings into
 * the sentence shown to the user. The class keeps no state, so its methods can be called in any
 * order.
 */
package t3.eldanex.gui.profiler;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoDatabase;

import app.utils.connman.Connection;
import t3.eldanex.gui.profiler.model.ProfilerException;
import t3.eldanex.gui.profiler.model.ProfilerMessages;
import t3.eldanex.gui.profiler.model.ProfilingInfo;
import t3.eldanex.gui.profiler.query.ProfilerQueries;
import t3.eldanex.gui.profiler.query.ProfilerState;
import t3.utils.swt.StyledStrings;

/**
 * Talks to the database profiler of one database: what the user may do with it (read system.profile, run
 * the profile command), its current settings, and turning it on or off.
 */
public class ProfilerStatusFetcher {

    /** Unauthorized. */
    private static final int UNAUTHORIZED = 13;
    /** CommandNotFound, CommandNotSupported, IllegalOperation (e.g. on mongos or a shared tier). */
    private static final int[] UNSUPPORTED_CODES = {59, 115, 20};

    /**
     * The {@link ProfilerState} of the user on the database, found by reading system.profile and the
     * profiler's level.
     *
     * @throws ProfilerException UNSUPPORTED when the server has no profiler, UNABLE_TO_GET_PROFILING_STATUS
     *                           when it gives another error
     */
    public byte getStatus(Connection connection, String database) throws ProfilerException {
        MongoDatabase db = connection.getDatabase(database);
        // Both permissions start as granted; only a refusal code or a security exception clears
        // one, and any other error leaves the method through handle.
        boolean canConfigure = true;
        try {
            // Level -1 reports the settings without changing them; this call serves as the probe
            // for the configure permission.
            db.runCommand(new Document("profile", -1));
        } catch (MongoCommandException e) {
            canConfigure = handle(e);
        } catch (MongoSecurityException e) {
            canConfigure = false;
        }
        boolean canRead = true;
        try {
            // Reading at most one document is enough to test the find permission on
            // system.profile; the document itself is discarded.
            db.getCollection("system.profile").find().limit(1).first();
        } catch (MongoCommandException e) {
            canRead = handle(e);
        } catch (MongoSecurityException e) {
            canRead = false;
        }
        return ProfilerState.of(canRead, canConfigure);
    }

    /** False for a refusal; any other error is thrown as a ProfilerException. */
    private static boolean handle(MongoCommandException e) throws ProfilerException {
        // A refusal maps to false, so the caller records a missing permission instead of failing.
        if (e.getErrorCode() == UNAUTHORIZED) {
            return false;
        }
        // A match on any listed code throws UNSUPPORTED, which ends the caller's whole status
        // check.
        for (int code : UNSUPPORTED_CODES) {
            if (e.getErrorCode() == code) {
                throw new ProfilerException(ProfilerMessages.UNSUPPORTED, e);
            }
        }
        // Any other code becomes UNABLE_TO_GET_PROFILING_STATUS, with the driver exception kept as
        // the cause.
        throw new ProfilerException(ProfilerMessages.UNABLE_TO_GET_PROFILING_STATUS, e);
    }

    /** The profiler's settings, null when the user may not read them. */
    public ProfilingInfo getInfo(Connection connection, String database) throws ProfilerException {
        try {
            return ProfilingInfo.of(connection.getDatabase(database).runCommand(new Document("profile", -1)));
        } catch (MongoCommandException e) {
            // a refusal gives null, other errors are thrown
            handle(e);
            return null;
        }
    }

    /**
     * Turns the profiler on (level 1, with the filter or, for servers without filters, slowms) or off, then
     * reads its settings back.
     *
     * @throws ProfilerException NO_PERMISSION when the server refuses the change
     */
    public ProfilingInfo applyProfiling(Connection connection, String database, Document filter, boolean enabled)
            throws ProfilerException {
        // Level 1 records slow operations and level 0 stops recording; only the on case gets a
        // criterion, the filter when one is given, otherwise the SLOW_MS threshold, never both.
        Document command = new Document("profile", enabled ? 1 : 0);
        if (enabled) {
            if (filter != null) {
                command.append("filter", filter);
            } else {
                command.append("slowms", ProfilerQueries.SLOW_MS);
            }
        }
        try {
            connection.getDatabase(database).runCommand(command);
            Logger.info("Profiler of " + database + " turned " + (enabled ? "on" : "off"));
        } catch (MongoCommandException e) {
            // Only a refusal becomes a ProfilerException; any other command error is rethrown
            // unchanged as the unchecked driver exception.
            if (e.getErrorCode() == UNAUTHORIZED) {
                throw new ProfilerException(ProfilerMessages.NO_PERMISSION, e);
            }
            throw e;
        }
        // The read-back reports the settings the server now holds; it is null if that read is
        // refused.
        return getInfo(connection, database);
    }

    /** A sentence on what the profiler records now. */
    public StyledString describe(ProfilingInfo info) {
        StyledString text = new StyledString();
        if (!info.isEnabled()) {
            text.append("The profiler is off.", StyledStrings.BOLD)
                    .append(" Turn it on to record slow queries; the data recorded before stays available.");
            return text;
        }
        text.append("The profiler is on.", StyledStrings.BOLD).append(" ");
        // Level 2 is checked before the filter, and the filter before slowms, so exactly one rule
        // is named.
        if (info.getLevel() == 2) {
            text.append("It records every operation, which slows the database down.");
        } else if (info.getFilter() != null) {
            text.append("It records the operations matching " + info.getFilter().toJson() + ".");
        } else {
            text.append("It records operations slower than " + info.getSlowMs() + " ms.");
        }
        // A rate of 0.25 adds "Only 25% of them are sampled."; a full rate of 1.0 adds nothing.
        if (info.getSampleRate() < 1.0) {
            text.append(" Only " + Math.round(info.getSampleRate() * 100) + "% of them are sampled.");
        }
        return text;
    }
}
