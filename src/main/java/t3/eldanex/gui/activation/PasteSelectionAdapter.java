/*
 * Selection handler for the code page's paste button: it copies clipboard text into the code
 * field.
 */
package t3.eldanex.gui.activation;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.ClipboardHelper;

class PasteSelectionAdapter extends SelectionAdapter
{
    final ActivationCodePage codePage;

    PasteSelectionAdapter(ActivationCodePage codePage)
    {
        this.codePage = codePage;
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        String content = ClipboardHelper.getInstance().getText();

        // With no clipboard text the field is left unchanged; otherwise its whole content is
        // replaced.
        if (content != null)
        {
            codePage.codeText.setText(content);
        }
    }
}
