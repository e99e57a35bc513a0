/*
 * Immutable snapshot of the profiler settings, built by of from a profile command reply;
 * ProfilerStatusFetcher uses it to describe the profiler and to report its state after a change.
 */
package t3.eldanex.gui.profiler.model;

import org.bson.Document;

/**
 * The database profiler's settings as the profile command reports them: the level (0 off, 1 slow
 * operations, 2 all), the slow-operation threshold, the sample rate and the filter, if any.
 */
public class ProfilingInfo {

    private final int level;
    private final int slowMs;
    private final double sampleRate;
    private final Document filter;

    public ProfilingInfo(int level, int slowMs, double sampleRate, Document filter) {
        this.level = level;
        this.slowMs = slowMs;
        this.sampleRate = sampleRate;
        this.filter = filter;
    }

    /** Reads the answer of {@code {profile: -1}} (fields was, slowms, sampleRate, filter). */
    public static ProfilingInfo of(Document reply) {
        Object was = reply.get("was");
        Object slowms = reply.get("slowms");
        Object rate = reply.get("sampleRate");
        // Absent or non-numeric fields fall back to level 0, 100 ms and a full sample rate, so a
        // bare reply reads as a profiler that is off.
        return new ProfilingInfo(was instanceof Number n ? n.intValue() : 0, slowms instanceof Number n ? n.intValue() : 100,
                rate instanceof Number n ? n.doubleValue() : 1.0, reply.get("filter", Document.class));
    }

    public boolean isEnabled() {
        // Both level 1 and level 2 count as enabled.
        return level > 0;
    }

    public int getLevel() {
        return level;
    }

    public int getSlowMs() {
        return slowMs;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    /** The profile filter, null when the profiler uses the slowms threshold. */
    public Document getFilter() {
        return filter;
    }
}
