/*
 * Holds a query's text, type id and target on top of QueryEntry's name and creation time. The text
 * is never null, because both the constructor and the setter turn null into the empty string.
 * getName falls back to the text. isSameAs compares content only, while equals also requires the
 * base class's equality.
 */
package t3.eldanex.gui.history;

import java.time.Instant;
import java.util.Objects;

import app.eldanex.gui.queries.QueryEntry;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.store.BookmarkItem;

/**
 * A query or script as it ran in a tab: its text, its type id (collection query, SQL,
 * aggregation, script) and the target it ran against. Saved queries extend it with a folder.
 */
public class HistoryEntry extends QueryEntry implements BookmarkItem {

    private String text;
    private String typeId;
    private QueryTarget target;

    public HistoryEntry(String text, Instant created) {
        // The base gets a null name, so getName uses the text until a name is set.
        super(null, created);
        this.text = text == null ? "" : text;
    }

    public HistoryEntry(String text, String typeId, Instant created) {
        this(text, created);
        this.typeId = typeId;
    }

    @Override
    public String getQueryText() {
        return text;
    }

    public void setQueryText(String text) {
        this.text = text == null ? "" : text;
    }

    /** The type id of the query (see {@link t3.eldanex.gui.bookmark.SourceKind#getTypeId()}). */
    public String getType() {
        // getType and getTypeId return the same field, and setType is its only setter.
        return typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setType(String typeId) {
        this.typeId = typeId;
    }

    public QueryTarget getTarget() {
        return target;
    }

    public void setTarget(QueryTarget target) {
        this.target = target;
    }

    /** The target the query runs on, or null when it has none. */
    public QueryTarget getConnectionRef() {
        // A target without a connection id counts as none.
        return target == null || target.getConnectionId() == null ? null : target;
    }

    /** The name, or the first line of the text for an unnamed entry. */
    @Override
    public String getName() {
        String name = super.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        // Takes the first line of the stripped text, cut to 80 characters plus "..."; a
        // 100-character first line gives its first 80 characters and "...", and empty text gives
        // an empty name.
        String firstLine = text.strip().lines().findFirst().orElse("");
        return firstLine.length() > 80 ? firstLine.substring(0, 80) + "..." : firstLine;
    }

    /** True when both have the same type, text and target (names and times aside). */
    public boolean isSameAs(HistoryEntry other) {
        // Type id, text and target are compared with Objects.equals, so two null type ids or two
        // null targets match.
        return other != null && Objects.equals(typeId, other.typeId) && Objects.equals(text, other.text)
                && Objects.equals(target, other.target);
    }

    @Override
    public boolean equals(Object o) {
        // Requires base-class equality as well as the same type, text and target.
        return super.equals(o) && isSameAs((HistoryEntry) o);
    }

    @Override
    public int hashCode() {
        // Uses only the base hash; since equals requires base equality, equal entries still get
        // equal hashes.
        return super.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
