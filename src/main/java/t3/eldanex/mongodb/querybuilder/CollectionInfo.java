/*
 * Enumerates group operators, each with a display name, an internal name used to persist it, and
 * the two labels drawn before group members. Saved states are read back through fromInternalName,
 * because internal names differ from constant names; for example, ELEM_MATCH is stored as
 * elemMatch.
 */
package t3.eldanex.mongodb.querybuilder;

/**
 * The operator of a query builder group: how its member rows are joined ($and, $or, $nor) or the
 * array the rows are matched against ($elemMatch, or its negation).
 */
public enum CollectionInfo {
    /**
     * The arguments are display name, internal name, first label and combination label.
     */
    AND("AND", "and", "", "AND"),
    OR("OR", "or", "", "OR"),
    /**
     * For NOR the first member is labelled NOT, and each further one NOR.
     */
    NOR("NOR", "nor", "NOT", "NOR"),
    /**
     * Both array match operators join their rows with AND.
     */
    ELEM_MATCH("Array element match", "elemMatch", "", "AND"),
    NOT_ELEM_MATCH("No array element match", "notElemMatch", "", "AND");

    private final String displayName;
    private final String internalName;
    private final String firstLabel;
    private final String combinationLabel;

    CollectionInfo(String displayName, String internalName, String firstLabel, String combinationLabel) {
        this.displayName = displayName;
        this.internalName = internalName;
        this.firstLabel = firstLabel;
        this.combinationLabel = combinationLabel;
    }

    /** The name stored in saved builder states. */
    public String getInternalName() {
        return internalName;
    }

    /** The label shown before the first member of the group. */
    public String getFirstLabel() {
        return firstLabel;
    }

    /** The label shown before every further member, naming how it joins the ones before it. */
    public String getCombinationLabel() {
        return combinationLabel;
    }

    /** True for the operators that match elements of an array field. */
    public boolean isElemMatch() {
        return this == ELEM_MATCH || this == NOT_ELEM_MATCH;
    }

    /** The operator stored under the internal name, or null when the name is unknown. */
    public static CollectionInfo fromInternalName(String name) {
        for (CollectionInfo value : values()) {
            // A null or unknown name matches no constant, so the loop ends and null is returned.
            if (value.internalName.equals(name)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
