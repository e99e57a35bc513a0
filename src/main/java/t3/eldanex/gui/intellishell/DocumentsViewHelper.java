/*
 * Builds a shell script from a result tab's query and shows what the shell prints in a read-only
 * text widget. fillContent shows a placeholder, sends documentsScript to the controller, and
 * replaces the placeholder once the result arrives.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;

/**
 * Fills a result tab of an IntelliShell tab: runs the query of the result in the tab's shell and
 * shows the documents it returns as JSON. Each fill (e.g. a refresh) runs the query again.
 */
class DocumentsViewHelper {

    private final ShellController controller;
    private final String query;

    DocumentsViewHelper(ShellController controller, String query) {
        this.controller = controller;
        this.query = query;
    }

    String getQuery() {
        return query;
    }

    /**
     * The script printing the query's documents as relaxed Extended JSON: up to 1,000 of them, as
     * one array.
     */
    String documentsScript() {
        String q = query.trim();
        // Trailing semicolons are dropped so that the query can sit inside parentheses:
        // "db.a.find({});;" becomes "db.a.find({})", and the script prints
        // (db.a.find({})).toArray().slice(0, 1000).
        while (q.endsWith(";")) {
            q = q.substring(0, q.length() - 1).trim();
        }
        return "print(EJSON.stringify((" + q + ").toArray().slice(0, 1000), null, 2, { relaxed: true }))";
    }

    void fillContent(Composite parent) {
        StyledText text = new StyledText(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
        text.setFont(JFaceResources.getTextFont());
        text.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.FILL).grab(true, true).build());
        text.setText("Reading the documents ...");
        controller.query(documentsScript(), result -> {
            // The tab may close before the shell answers; in that case the widget is disposed and
            // is left alone.
            if (!text.isDisposed()) {
                text.setText(result.getText());
            }
        });
    }
}
