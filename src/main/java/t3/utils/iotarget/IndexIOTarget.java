/*
 * Marks an IOTarget as an index, returning the type name "Index" and its own Markdown help
 * document path; target, count and time go to the superclass.
 */
package t3.utils.iotarget;

import t3.utils.explain.IOTarget;

public class IndexIOTarget extends IOTarget {

    public IndexIOTarget(String target, long docCount, long time) {
        super(target, docCount, time);
    }

    @Override public String getType() {
        return "Index";
    }

    @Override protected String getDocumentPath() {
        return "t3/explain/info/iotargets/IndexIOTarget.md";
    }
}
