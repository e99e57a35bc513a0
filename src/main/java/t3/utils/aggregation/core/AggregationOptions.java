/*
 * Holds an immutable snapshot of a Builder's values; applyTo sets only the options that were given
 * onto the driver's AggregateIterable and returns the resulting iterable.
 */
package t3.utils.aggregation.core;

import java.util.concurrent.TimeUnit;

import org.bson.Document;

import com.mongodb.client.AggregateIterable;

/**
 * Options of an aggregation run by an {@link AggregationCursor}: disk use, batch size, time limit and comment.
 */
public final class AggregationOptions {

    /**
     * Null means not set, so the driver's default applies.
     */
    private final Boolean allowDiskUse;
    private final Integer batchSize;
    /**
     * Zero, the default, or a negative value means no time limit is set.
     */
    private final long maxTimeMillis;
    private final String comment;

    private AggregationOptions(Builder builder) {
        this.allowDiskUse = builder.allowDiskUse;
        this.batchSize = builder.batchSize;
        this.maxTimeMillis = builder.maxTimeMillis;
        this.comment = builder.comment;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Sets the options on the driver's aggregation. */
    public AggregateIterable<Document> applyTo(AggregateIterable<Document> aggregation) {
        // Each driver setter returns the iterable for chaining, so the latest result is carried
        // through every step.
        AggregateIterable<Document> result = aggregation;
        if (allowDiskUse != null) {
            result = result.allowDiskUse(allowDiskUse);
        }
        if (batchSize != null) {
            result = result.batchSize(batchSize);
        }
        if (maxTimeMillis > 0) {
            result = result.maxTime(maxTimeMillis, TimeUnit.MILLISECONDS);
        }
        if (comment != null) {
            result = result.comment(comment);
        }
        return result;
    }

    /** Builds {@link AggregationOptions}; nothing set means the server's defaults. */
    public static final class Builder {
        private Boolean allowDiskUse;
        private Integer batchSize;
        private long maxTimeMillis;
        private String comment;

        private Builder() {
        }

        public Builder allowDiskUse(Boolean allowDiskUse) {
            this.allowDiskUse = allowDiskUse;
            return this;
        }

        /**
         * The value is boxed on assignment, so any call, even with 0, counts as set.
         */
        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder maxTime(long maxTime, TimeUnit unit) {
            // Converted to milliseconds at once: maxTime(2, SECONDS) stores 2000, while 500
            // microseconds becomes 0, which sets no limit.
            this.maxTimeMillis = unit.toMillis(maxTime);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public AggregationOptions build() {
            return new AggregationOptions(this);
        }
    }
}
