package t3.utils.export.exporter.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.tabs.ExportImportTab;
import t3.utils.swt.tabs.ClosableTab;
import task.model.ExportJob;
import task.model.ManagedJob;

/**
 * Edits and runs an export task: source collection and query, format (JSON or CSV) and file.
 */
public class ExportTab extends ExportImportTab {

    private ExportJob job;
    private Combo connection;
    private Text database;
    private Text collection;
    private Text filter;
    private Combo format;
    private Text file;

    private ExportTab(Composite parent, ClosableTab tabItem, ExportJob job) {
        super(parent, tabItem, "Export");
        this.job = job;
        buildFields();
    }

    public static ExportTab create(Composite parent, ClosableTab tabItem, ExportJob job) {
        return new ExportTab(parent, tabItem, job);
    }

    /** Edits another export task; the form shows its settings. */
    public void setJob(ExportJob job) {
        this.job = job;
        for (org.eclipse.swt.widgets.Control child : form.getChildren()) {
            child.dispose();
        }
        buildFields();
        form.getParent().layout(true, true);
    }

    private void buildFields() {
        connection = addConnection("Connection", job.getConnectionId());
        database = addText("Database", job.getDatabase());
        collection = addText("Collection", job.getCollection());
        filter = addText("Query", job.getFilter());
        new Label(form, SWT.NONE).setText("Format");
        format = new Combo(form, SWT.READ_ONLY);
        format.setItems(ExportJob.FORMAT_JSON, ExportJob.FORMAT_CSV);
        format.setText(job.getFormat());
        new Label(form, SWT.NONE);
        file = addPath("File", job.getFile(), false, true);
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        if (connectionOf(connection) == null || value(database) == null || value(collection) == null) {
            return "Choose the connection, database and collection to export.";
        }
        if (value(file) == null) {
            return "Choose the file to export to.";
        }
        job.setConnectionId(connectionOf(connection));
        job.setDatabase(value(database));
        job.setCollection(value(collection));
        job.setFilter(value(filter));
        job.setFormat(format.getText());
        job.setFile(value(file));
        return null;
    }
}
