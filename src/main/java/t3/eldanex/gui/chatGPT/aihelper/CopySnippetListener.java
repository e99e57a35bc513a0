/*
 * On click, copies the text the given Text widget holds at that moment to the clipboard; a
 * disposed widget is skipped and nothing is copied.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Text;

import app.utils.Clipboard2;

/**
 * Copies an answer's code to the clipboard.
 */
class CopySnippetListener extends SelectionAdapter {
    final AiHelperPanel2 panel;
    final Text text;

    CopySnippetListener(AiHelperPanel2 panel, Text text) {
        this.panel = panel;
        this.text = text;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!text.isDisposed()) {
            Clipboard2.copyText(text.getText());
        }
    }
}
