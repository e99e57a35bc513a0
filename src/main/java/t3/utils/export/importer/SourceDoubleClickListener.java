/*
 * Mouse listener that, on any double-click, asks the import dialog to edit the currently selected
 * source.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class SourceDoubleClickListener extends MouseAdapter {

    final ImportDialog editor;

    SourceDoubleClickListener(ImportDialog editor) {
        this.editor = editor;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        editor.editSelectedSource();
    }
}
