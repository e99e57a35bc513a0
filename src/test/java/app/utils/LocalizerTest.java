/*
 * Checks Localizer.formatCount and Localizer.plural: a count of 1 stays singular and 0 takes the
 * plural, index and match take es, entry becomes entries, and key just adds s.
 */
package app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The plural rule that every count label and confirmation ("Drop 2 indexes?") rests on. */
class LocalizerTest {

    @Test
    void pluralRules() {
        assertEquals("1 server", Localizer.formatCount(1, "server"));
        assertEquals("0 databases", Localizer.formatCount(0, "database"));
        assertEquals("indexes", Localizer.plural("index", 2));
        assertEquals("entries", Localizer.plural("entry", 3));
        assertEquals("keys", Localizer.plural("key", 3));
        assertEquals("matches", Localizer.plural("match", 2));
    }
}
