/*
 * Groups output documents by target collection, keeping collections in first-added order and each
 * collection's documents in added order.
 */
package t3.eldanex.gui.transform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import t3.eldanex.gui.transform.TargetCollection;
import app.utils.document.DocumentField;

public class OutputByCollection {

    LinkedHashMap collectionsToDocs;

    public OutputByCollection() {
        collectionsToDocs = new LinkedHashMap();
    }

    public void add2(TargetCollection targetCollection, DocumentField document) {
        // The list is created when a collection receives its first document.
        if (collectionsToDocs.containsKey(targetCollection)) {
            ((List) collectionsToDocs.get(targetCollection)).add(document);
        } else {
            List list = new ArrayList();
            list.add(document);
            collectionsToDocs.put(targetCollection, list);
        }
    }

    public LinkedHashMap getCollectionsToDocs() {
        return collectionsToDocs;
    }
}
