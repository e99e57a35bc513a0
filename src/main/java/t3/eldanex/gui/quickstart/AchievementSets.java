/*
 * Fixed achievement sets per edition for the Quickstart page, all unmodifiable. CORE has 10
 * achievements, PRO adds 6 for 16, ENTERPRISE is the same set object as PRO, and TRIAL is every
 * AchievementType.
 */
package t3.eldanex.gui.quickstart;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The achievements each edition counts on the Quickstart page; a trial counts them all.
 */
final class AchievementSets {

    static final Set<AchievementType> CORE = Collections.unmodifiableSet(EnumSet.of(
            AchievementType.MAKE_CONNECTION,
            AchievementType.MULTI_CONNECTION,
            AchievementType.VQB_EXEC,
            AchievementType.AGG_EXEC,
            AchievementType.EXPORT_DATA,
            AchievementType.INLINE_DOC_EDIT,
            AchievementType.BULK_UPDATE,
            AchievementType.SEARCH_IN,
            AchievementType.COPY_ITEM,
            AchievementType.COLOR_CONNECTION));

    /**
     * union makes a new EnumSet, so CORE itself is not changed by adding the PRO achievements.
     */
    static final Set<AchievementType> PRO = Collections.unmodifiableSet(union(CORE, EnumSet.of(
            AchievementType.SQL_EXEC,
            AchievementType.QUERY_CODE_EXEC,
            AchievementType.SAVE_QUERY,
            AchievementType.QUERY_EXPLAIN,
            AchievementType.SCHEMA_EXPLORER,
            AchievementType.AI_HELPER)));

    /**
     * The same instance as PRO, so the two editions always count the same achievements.
     */
    static final Set<AchievementType> ENTERPRISE = PRO;

    /**
     * allOf picks up any AchievementType added later, while the other sets need it listed.
     */
    static final Set<AchievementType> TRIAL = Collections.unmodifiableSet(EnumSet.allOf(AchievementType.class));

    private AchievementSets() {
    }

    /**
     * Copies both sets into a new, modifiable EnumSet that the caller then wraps.
     */
    private static Set<AchievementType> union(Set<AchievementType> a, Set<AchievementType> b) {
        EnumSet<AchievementType> all = EnumSet.noneOf(AchievementType.class);
        all.addAll(a);
        all.addAll(b);
        return all;
    }
}
