/*
 * Kinds of tab activity, each with the label ActivityLog puts before the target; SQL is the only
 * kind.
 */
package app.utils;

/**
 * The kind of work a tab did last, as its activity line names it.
 */
public enum ActivityType {
    SQL("SQL query");

    private final String label;

    ActivityType(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
