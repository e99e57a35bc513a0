package t3.compare.model;

/**
 * How a field filter of a data comparison matches field paths.
 */
public enum MatchType {
    /** The whole dotted path must equal the filter's name. */
    EXACT_PATH,
    /** The name may stand anywhere in the path as whole dot-separated segments. */
    ANY_OCCURRENCE
}
