/*
 * Plain enum of three query clause kinds, with no data or behavior.
 */
package t3.utils.completion;

public enum QueryClauseType {
    Find,
    Projection,
    Sort
}
