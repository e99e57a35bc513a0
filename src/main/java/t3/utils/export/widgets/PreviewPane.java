/*
 * Output preview panel for the SQL import; it adds nothing and passes parent and style straight to
 * OutputPreviewPanel.
 */
package t3.utils.export.widgets;

import org.eclipse.swt.widgets.Composite;

import t3.utils.export.preview.OutputPreviewPanel;

/**
 * The output preview of the SQL import: the first converted documents as JSON.
 */
public class PreviewPane extends OutputPreviewPanel {

    public PreviewPane(Composite parent, int style) {
        super(parent, style);
    }
}
