/*
 * Mutable holder of two scan settings, a method and a document count, with no defaults of its own.
 * The first/second option accessors read and write the same two fields as the named ones, so
 * either pair may be used.
 */
package t3.eldanex.gui.schema;

/**
 * How documents are sampled for a scan: the method (first, last, random documents, all of them or
 * no scan) and how many documents a sampling method reads.
 */
public class PageOptions {
    private ScanMethod scanMethod;
    /**
     * Used only by the FIRST, LAST and RANDOM scans; the other methods ignore it.
     */
    private int count;

    public ScanMethod getScanMethod() {
        return scanMethod;
    }

    public void setScanMethod(ScanMethod scanMethod) {
        this.scanMethod = scanMethod;
    }

    /**
     * The number of documents a sampling method reads.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The first of the two options, the scan method (the export wizard's name for it).
     */
    public ScanMethod getFirstOption() {
        return scanMethod;
    }

    public void setFirstOption(ScanMethod scanMethod) {
        this.scanMethod = scanMethod;
    }

    /**
     * The second of the two options, the document count (the export wizard's name for it).
     */
    public int getSecondOption() {
        return count;
    }

    public void setSecondOption(int count) {
        this.count = count;
    }
}
