/*
 * Holds a singular and a plural noun for a query kind and offers each as given or with its first
 * letter capitalized.
 */
package app.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * The words a query tab uses for what it stores ("query"/"queries", "script"/"scripts") in
 * titles, labels and messages. Its string form is the singular word.
 */
public class QueryTypeLabels {

    private final String singular;
    private final String plural;

    public QueryTypeLabels(String singular, String plural) {
        this.singular = singular;
        this.plural = plural;
    }

    public String getSingularName() {
        return singular;
    }

    public String getPluralName() {
        return plural;
    }

    /** The plural word, capitalized (for titles such as "Queries history"). */
    public String getPlural() {
        // StringUtils.capitalize changes only the first character: queries gives Queries, and a
        // null word stays null.
        return StringUtils.capitalize(plural);
    }

    /** The singular word, capitalized (for labels such as "Query preview"). */
    public String getDisplayName() {
        return StringUtils.capitalize(singular);
    }

    @Override
    public String toString() {
        // Returns the singular exactly as given, so string concatenation shows e.g. query rather
        // than the capitalized form.
        return singular;
    }
}
