/*
 * Sets up a JFace table viewer at construction with hash-based element lookup and column tooltips.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer of documents, one per row: rows are looked up by hash (documents are many) and cells show
 * the tooltips of their label providers (long values are cut in the cell).
 */
public class DocumentTableViewer extends TableViewer {

    public DocumentTableViewer(Table table) {
        super(table);
        // Hash lookup relies on each row element keeping a stable equals and hashCode while shown.
        setUseHashlookup(true);
        ColumnViewerToolTipSupport.enableFor(this);
    }
}
