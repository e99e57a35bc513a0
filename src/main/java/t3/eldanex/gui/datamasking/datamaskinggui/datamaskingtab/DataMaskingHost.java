/*
 * Exposes the field tree of a masking view to code holding only this interface.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/**
 * A view that shows the fields of the masked documents.
 */
public interface DataMaskingHost {

    MaskingTree getFieldTree();
}
