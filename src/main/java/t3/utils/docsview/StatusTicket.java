package t3.utils.docsview;

/**
 * The status generation a delayed status presentation belongs to; stale tickets are ignored.
 */
record StatusTicket(int generation) {
}
