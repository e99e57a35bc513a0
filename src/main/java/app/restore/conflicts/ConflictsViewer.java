package app.restore.conflicts;

/**
 * What owns a view of restore conflicts and the views shown beside it.
 */
interface ConflictsViewer {
}
