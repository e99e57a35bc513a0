/*
 * Maps each SampleMethod ordinal to a case number 1 to 4 in the order RANDOM_DOCS, FIRST_DOCS,
 * LAST_DOCS, ALL_DOCS. Each assignment is guarded separately, so a constant missing at run time
 * leaves its slot at 0 without stopping the rest.
 */
package mcp.tools;

import t3.sampling.SampleMethod;

/**
 * Ordinal lookup table for switches over {@link SampleMethod}.
 */
class SampleMethodSwitchMap {
    static final int[] $SwitchMap$t3$sampling$SampleMethod = new int[SampleMethod.values().length];

    static {
        try {
            $SwitchMap$t3$sampling$SampleMethod[SampleMethod.RANDOM_DOCS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$sampling$SampleMethod[SampleMethod.FIRST_DOCS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$sampling$SampleMethod[SampleMethod.LAST_DOCS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$t3$sampling$SampleMethod[SampleMethod.ALL_DOCS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
