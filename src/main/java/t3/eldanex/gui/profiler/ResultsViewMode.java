/*
 * Selects how a QueryResultsPanel presents results; passed in at construction.
 */
package t3.eldanex.gui.profiler;

public enum ResultsViewMode {
  GROUP_BY_TABLE,
  RESULTS_TABLE,
}
