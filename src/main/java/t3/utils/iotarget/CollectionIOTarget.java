/*
 * Marks an IOTarget as a collection, returning the type name "Collection" and the path of its
 * bundled Markdown help document; target, count and time go to the superclass.
 */
package t3.utils.iotarget;

import t3.utils.explain.IOTarget;

public class CollectionIOTarget extends IOTarget {

    public CollectionIOTarget(String target, long docCountScanned, long time) {
        super(target, docCountScanned, time);
    }

    @Override public String getType() {
        return "Collection";
    }

    @Override protected String getDocumentPath() {
        return "t3/explain/info/iotargets/CollectionIOTarget.md";
    }

}
