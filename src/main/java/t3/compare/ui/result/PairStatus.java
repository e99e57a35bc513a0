/*
 * Immutable holder for the raw BSON documents of one key, where null marks a missing side. The
 * predicates and id getters all derive from which side is null.
 */
package t3.compare.ui.result;

import org.bson.Document;

/**
 * The two documents loaded for one compared key; either may be null when that side has no document.
 */
public class PairStatus {

    private final Document source;
    private final Document target;

    public PairStatus(Document source, Document target) {
        this.source = source;
        this.target = target;
    }

    public Document getSource() {
        return source;
    }

    public Document getTarget() {
        return target;
    }

    /**
     * At most one of the three predicates holds. When both documents are null, none does.
     */
    public boolean isMatched() {
        return source != null && target != null;
    }

    public boolean isSourceOnly() {
        return source != null && target == null;
    }

    public boolean isTargetOnly() {
        return source == null && target != null;
    }

    /** The _id of the loaded source document, or null. */
    public Object getSourceId() {
        return source == null ? null : source.get("_id");
    }

    public Object getTargetId() {
        return target == null ? null : target.get("_id");
    }
}
