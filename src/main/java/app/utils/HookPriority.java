/*
 * Gives two base values for ordering shutdown hooks. A hook's sort key is the base plus the queue
 * size at registration.
 */
package app.utils;

/**
 * Ordering levels for shutdown hooks: every HIGH hook runs before any LOW hook; within a level the
 * order of registration is kept by adding the queue size to the level's base value.
 */
enum HookPriority {
    HIGH(0),
    /**
     * The gap of one million keeps HIGH keys below every LOW key while fewer than that many hooks
     * are queued.
     */
    LOW(1_000_000);

    private final int value;

    HookPriority(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}
