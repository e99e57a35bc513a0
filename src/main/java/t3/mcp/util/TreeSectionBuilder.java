/*
 * Holds a server time limit in whole seconds and rejects zero and negative values at construction;
 * toDuration gives the same span as a Duration.
 */
package t3.mcp.util;

import java.time.Duration;

/**
 * How long an MCP query may run on the server, in seconds.
 */
public record TreeSectionBuilder(int seconds) {
    public TreeSectionBuilder {
        if (seconds <= 0) {
            throw new IllegalArgumentException("The timeout must be positive: " + seconds);
        }
    }

    public Duration toDuration() {
        return Duration.ofSeconds(seconds);
    }
}
