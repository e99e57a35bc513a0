package t3.utils.docsview;

/**
 * A finished document count.
 */
record CountResult(long count) {
}
