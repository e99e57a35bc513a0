package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.export.tabs.ExportImportTab;
import t3.utils.swt.tabs.ClosableTab;
import task.model.DataMaskingJob;
import task.model.ManagedJob;

/**
 * Edits and runs a data masking task: the source collection, the target collection and one rule
 * per line, "field = method" with method remove, redact or hash.
 */
public class DataMaskingTab extends ExportImportTab {

    private final DataMaskingJob job;
    private final Combo sourceConnection;
    private final Text sourceDatabase;
    private final Text sourceCollection;
    private final Combo targetConnection;
    private final Text targetDatabase;
    private final Text targetCollection;
    private final Text rules;

    private DataMaskingTab(Composite parent, ClosableTab tabItem, UUID connectionId, DataMaskingJob job) {
        super(parent, tabItem, "Data Masking");
        this.job = job;
        TargetSettings settings = job.getSettings();
        sourceConnection = addConnection("Source connection", connectionId != null ? connectionId : settings.getConnectionId());
        sourceDatabase = addText("Source database", job.getSourceDatabase());
        sourceCollection = addText("Source collection", job.getSourceCollection());
        targetConnection = addConnection("Target connection", settings.getTargetConnectionId());
        targetDatabase = addText("Target database", job.getTargetDatabase());
        targetCollection = addText("Target collection", job.getTargetCollection());
        new Label(form, SWT.NONE).setText("Rules");
        rules = new Text(form, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        data.heightHint = 120;
        rules.setLayoutData(data);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> rule : job.getRules().entrySet()) {
            text.append(rule.getKey()).append(" = ").append(rule.getValue()).append('\n');
        }
        rules.setText(text.toString());
    }

    public static DataMaskingTab create(Composite parent, ClosableTab tabItem, UUID connectionId, DataMaskingJob job) {
        return new DataMaskingTab(parent, tabItem, connectionId, job);
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        if (connectionOf(sourceConnection) == null || value(sourceDatabase) == null || value(sourceCollection) == null
                || value(targetDatabase) == null || value(targetCollection) == null) {
            return "Choose the source and the target collection.";
        }
        job.getSettings().setConnectionId(connectionOf(sourceConnection));
        job.getSettings().setTargetConnectionId(connectionOf(targetConnection));
        job.setSource(value(sourceDatabase), value(sourceCollection));
        job.setTarget(value(targetDatabase), value(targetCollection));
        job.getRules().clear();
        for (String line : rules.getText().split("\\R")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                String method = line.substring(equals + 1).trim().toLowerCase();
                if (!method.equals(DataMaskingJob.REMOVE) && !method.equals(DataMaskingJob.REDACT) && !method.equals(DataMaskingJob.HASH)) {
                    return "Unknown masking method \"" + method + "\"; use remove, redact or hash.";
                }
                job.getRules().put(line.substring(0, equals).trim(), method);
            }
        }
        return null;
    }
}
