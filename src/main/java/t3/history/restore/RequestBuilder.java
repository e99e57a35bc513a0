package t3.history.restore;

import t3.history.conflicts.ConflictsSpecBuilder;

/**
 * Builds the conflicts check of a restore from the collection history tab; the same parts as
 * {@link ConflictsSpecBuilder}.
 */
public class RequestBuilder extends ConflictsSpecBuilder {
}
