/*
 * Builds a form for a CSV import job's options and copies the form back into the job when asked.
 * The constructor fills the fields from the job's ImportOptions, preferring a connection id given
 * to create over the stored one. applyFields first requires file, connection, database and
 * collection. If one is missing it returns an error text without touching the job; otherwise it
 * writes every option and returns null.
 */
package t3.utils.export.importer;

import java.util.UUID;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.tabs.AbstractImportTab;
import t3.utils.swt.tabs.ClosableTab;
import task.model.CsvImportJob;
import task.model.ManagedJob;

/**
 * Edits and runs a CSV import: file, delimiter, target collection and whether to drop it first.
 */
public class CsvImportTab extends AbstractImportTab {

    private final CsvImportJob job;
    private final Text file;
    private final Text delimiter;
    private final Combo connection;
    private final Text database;
    private final Text collection;
    private final Button dropFirst;

    private CsvImportTab(Composite parent, ClosableTab tabItem, CsvImportJob job, UUID connectionId) {
        super(parent, tabItem, "CSV Import");
        this.job = job;
        CsvImportJob.ImportOptions options = job.getImportOptions();
        file = addPath("CSV file", options.getFile(), false, false);
        // The stored delimiter char is shown as a one-character string, so a tab delimiter appears
        // as an actual tab character.
        delimiter = addText("Delimiter", String.valueOf(options.getDelimiter()));
        connection = addConnection("Connection", connectionId != null ? connectionId : options.getConnectionId());
        database = addText("Database", options.getDatabase());
        collection = addText("Collection", options.getCollection());
        dropFirst = addCheck("Drop the collection first", options.isDropFirst());
    }

    public static CsvImportTab create(Composite parent, ClosableTab tabItem, CsvImportJob job, UUID connectionId) {
        return new CsvImportTab(parent, tabItem, job, connectionId);
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        if (value(file) == null || connectionOf(connection) == null || value(database) == null || value(collection) == null) {
            return "Choose the CSV file and the target connection, database and collection.";
        }
        CsvImportJob.ImportOptions options = job.getImportOptions();
        options.setFile(value(file));
        String separator = delimiter.getText();
        // An empty field means a comma, the two typed characters backslash and t mean a tab, and
        // otherwise only the first character counts; for example, "; " gives ';'.
        options.setDelimiter(separator.isEmpty() ? ',' : "\\t".equals(separator) ? '\t' : separator.charAt(0));
        options.setConnectionId(connectionOf(connection));
        options.setDatabase(value(database));
        options.setCollection(value(collection));
        options.setDropFirst(dropFirst.getSelection());
        return null;
    }
}
