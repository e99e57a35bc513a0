package app.utils.docsview;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;

/**
 * A table viewer whose cells are edited in place (rows are looked up by hash, as the edited elements are
 * updated one by one).
 */
public class EditableTableViewer extends TableViewer {

    public EditableTableViewer(Table table) {
        super(table);
        setUseHashlookup(true);
    }
}
