package t3.utils.docsview.field.editor;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;

/**
 * If setValue has never run, value is null and setValue ignores it, so the typed text stays.
 */
class FocusCommitListener extends FocusAdapter {
    final BaseFieldEditor editor;

    FocusCommitListener(BaseFieldEditor baseEditor) {
        this.editor = baseEditor;
        super();
    }

    @Override
    public void focusLost(FocusEvent focusEvent) {
        // restore the last set value unless the typed text should be kept
        if (!editor.keepValueOnFocusLost) editor.setValue(editor.value);
    }
}
