/*
 * Turns a collStats answer into document count, average size and total KB, filling a missing
 * figure from the others, and maps a total size to an assumed read rate; both methods are static
 * and keep no state.
 */
package t3.utils.mongo.stats;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;

import app.utils.Triple;

/**
 * Reads the figures a batch-size estimate needs from a collection's collStats answer, and a rough
 * estimate of how fast a collection of a given size can be read.
 */
public final class CollectionStats {

    /** Throughput assumed for small collections, in KB per second. */
    static final int MIN_THROUGHPUT_KB = 500;
    /** Throughput never assumed above this, in KB per second. */
    static final int MAX_THROUGHPUT_KB = 10 * 1024;

    private CollectionStats() {
    }

    /**
     * The document count, average document size (bytes) and total data size (KB) of a collStats
     * answer paired with how long it took; null when there are no statistics or the collection is
     * empty.
     */
    public static Triple<Long, Integer, Integer> summarize(Pair data) {
        // Anything but a Document as the pair's first element, including a null pair, gives null
        // rather than an error.
        if (data == null || !(data.getFirst() instanceof Document stats)) {
            return null;
        }
        // Missing or non-numeric fields read as 0 through number(), so they fall into the checks
        // below.
        long count = number(stats.get("count"));
        long avgObjSize = number(stats.get("avgObjSize"));
        long size = number(stats.get("size"));
        if (count <= 0) {
            return null;
        }
        if (avgObjSize <= 0) {
            if (size <= 0) {
                return null;
            }
            // Example: size 10000 bytes and count 3 give an average of 3333; the max keeps a tiny
            // size from giving 0.
            avgObjSize = Math.max(1, size / count);
        }
        // Example without a size: average 200 and count 5000 give 1000000 / 1024 = 976 KB.
        long sizeKb = size > 0 ? size / 1024 : avgObjSize * count / 1024;
        return new Triple<>(count, (int) Math.min(avgObjSize, Integer.MAX_VALUE),
                (int) Math.min(sizeKb, Integer.MAX_VALUE));
    }

    /**
     * The read throughput (KB per second) assumed for a collection of the given size in KB: enough
     * to read it in about a minute, but at least 500 KB/s and at most 10 MB/s.
     */
    public static int estimateThroughput(int totalSizeKb) {
        // Negative sizes count as 0; example: 60000 KB gives 1000 KB/s, 6000 KB gives 100 and is
        // raised to 500, and 1200000 KB gives 20000 and is cut to 10240.
        long perMinute = Math.max(0, totalSizeKb) / 60L;
        return (int) Math.max(MIN_THROUGHPUT_KB, Math.min(MAX_THROUGHPUT_KB, perMinute));
    }

    private static long number(Object value) {
        return value instanceof Number n ? n.longValue() : 0;
    }
}
