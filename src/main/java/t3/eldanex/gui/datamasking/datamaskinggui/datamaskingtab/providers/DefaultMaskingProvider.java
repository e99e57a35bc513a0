/*
 * Masks a document through FieldMask.applyTo and returns the very instance it was given, so any
 * changes are made in place.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.providers;

import org.bson.Document;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.FieldMask;

/**
 * Applies masked fields to documents: each {@link FieldMask} replaces the values at its path as
 * its method says.
 */
public class DefaultMaskingProvider {

    public Document apply(FieldMask mask, Document document) {
        mask.applyTo(document);
        return document;
    }
}
