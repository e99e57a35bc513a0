package t3.eldanex.gui.transfer;

import org.bson.Document;

public class LookupStage {

    // ====================================================
    // Members
    // ====================================================
    private String localField;
    private String from;
    private String foreignField;
    private String as;

    // ====================================================
    // Construction and lifecycle
    // ====================================================
    public LookupStage() {
    }

    /**
     * Only the source collection is set here; the other three fields stay null until their setters
     * run.
     */
    public LookupStage(final String from) {
        this.from = from;

    }

    // ====================================================
    // Methods
    // ====================================================
    public String getLocalField() {
        return localField;
    }

    public void setLocalField(final String localField) {
        this.localField = localField;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(final String from) {
        this.from = from;
    }

    public String getForeignField() {
        return foreignField;
    }

    public void setForeignField(final String foreignField) {
        this.foreignField = foreignField;
    }

    public String getAs() {
        return as;
    }

    public void setAs(final String as) {
        this.as = as;
    }

    /**
     * Every key is appended even when its field is null, so the document always holds all four
     * keys in this order, with a null field stored as a BSON null.
     */
    public Document toDocument() {
        Document doc = new Document();
        doc.append("localField", this.localField);
        doc.append("from", this.from);
        doc.append("foreignField", this.foreignField);
        doc.append("as", this.as);
        return doc;
    }
}
