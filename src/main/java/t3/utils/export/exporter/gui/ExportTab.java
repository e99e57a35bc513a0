/*
 * A tab that binds one ExportJob to form widgets. buildFields fills the form from the job, and
 * applyFields checks the inputs and writes them back, returning an error message or null. Saving
 * goes through a TaskEditorSupport whose validator calls applyFields, so the job is only changed
 * when the checks pass. A save as a copy switches the tab onto a duplicate of the job. setJob
 * rebuilds the form for another job, and the settings button edits stored preferences, not the
 * job.
 */
package t3.utils.export.exporter.gui;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.eldanex.gui.DataTabManager;
import app.utils.AppRuntime;
import app.utils.TaskEditor;
import t3.task.feature.FeatureGate;
import t3.tasks.TaskRegistry;
import t3.tasks.editor.TaskEditorSupport;
import t3.tasks.editor.TaskEditorSupportBuilder;
import t3.utils.export.CollectionInfo;
import t3.utils.export.TargetUpdateMode;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.settings.ExportSettingsDialog;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;
import t3.utils.export.tabs.ExportImportTab;
import t3.utils.swt.tabs.ClosableTab;
import task.model.ExportJob;
import task.model.ManagedJob;

/**
 * Edits and runs an export task: source collection and query, format (the licensed ones and the
 * task's own), JSON format, file (the output folder of mongodump) or target collection.
 */
public class ExportTab extends ExportImportTab implements TaskEditor {

    /**
     * Not final: setJob and a save as a copy replace it, and the widget fields are replaced
     * whenever buildFields runs.
     */
    private ExportJob job;
    private Combo connection;
    private Text database;
    private Text collection;
    private Text filter;
    private Combo format;
    private Combo jsonFormat;
    private Text file;
    private Text targetDatabase;
    private Text targetCollection;
    private final TaskEditorSupport taskSupport;

    /**
     * job must be assigned before buildFields reads it. The settings button is added to the tab
     * itself rather than to form, so setJob, which disposes only form's children, keeps it.
     */
    private ExportTab(Composite parent, ClosableTab tabItem, ExportJob job) {
        super(parent, tabItem, "Export");
        this.job = job;
        buildFields();
        Button settings = new Button(this, SWT.PUSH);
        settings.setText("Export settings...");
        settings.addListener(SWT.Selection, e -> openSettings());
        // File > Save task saves over the task the tab was opened from, or asks for a name for a new one
        boolean saved = TaskRegistry.getInstance().find(job.getId(), null) != null;
        taskSupport = new TaskEditorSupportBuilder()
                .taskId(saved ? job.getId() : null)
                .taskName(saved ? job.getName() : null)
                .feature(FeatureGate.EXPORT)
                .validator(() -> {
                    // An error message becomes a one-element list, and null an empty list, meaning
                    // the task is valid.
                    String error = applyFields();
                    return error == null ? List.of() : List.of(error);
                })
                .shell(getShell())
                .taskFactory((BiFunction<String, Boolean, ExportJob>) (name, copy) -> copy ? this.job = (ExportJob) this.job.duplicate() : this.job)
                .onSaved((Consumer<ManagedJob>) task -> {
                    // After a save, the tab takes the task's name as its title and is registered
                    // with DataTabManager under the task id.
                    tabItem.setText(task.getName());
                    DataTabManager.getInstance().registerTab(this, task.getId());
                })
                .build();
    }

    public static ExportTab create(Composite parent, ClosableTab tabItem, ExportJob job) {
        return new ExportTab(parent, tabItem, job);
    }

    /** Edits another export task; the form shows its settings. */
    public void setJob(ExportJob job) {
        this.job = job;
        // Every widget in form is disposed before buildFields adds new ones; without this the form
        // would show both the old and the new set of fields.
        for (org.eclipse.swt.widgets.Control child : form.getChildren()) {
            child.dispose();
        }
        buildFields();
        // layout(true, true) lays out all descendants again, so the new widgets get their sizes
        // and positions.
        form.getParent().layout(true, true);
    }

    private void buildFields() {
        // The order here is the order of the rows on the form.
        connection = addConnection("Connection", job.getConnectionId());
        database = addText("Database", job.getDatabase());
        collection = addText("Collection", job.getCollection());
        filter = addText("Query", job.getFilter());
        new Label(form, SWT.NONE).setText("Format");
        format = new Combo(form, SWT.READ_ONLY);
        for (ExportFormat choice : ExportFormat.values()) {
            // A format is listed when it needs no feature, when AppRuntime has its feature, or
            // when it is the job's own format. That last case keeps a saved task's format
            // selectable even without its feature.
            if (choice.name().equals(job.getFormat()) || choice.getAppFeature() == null || AppRuntime.hasFeature(choice.getAppFeature())) {
                format.add(choice.getDescriptionTitle());
                // The title is both the visible item and the data key, which is how applyFields
                // maps the chosen text back to the enum.
                format.setData(choice.getDescriptionTitle(), choice);
            }
        }
        // job.getFormat() must be the name of a constant of this ExportFormat; valueOf throws for
        // null or an unknown name.
        format.setText(ExportFormat.valueOf(job.getFormat()).getDescriptionTitle());
        new Label(form, SWT.NONE);
        new Label(form, SWT.NONE).setText("JSON format");
        jsonFormat = new Combo(form, SWT.READ_ONLY);
        // This is a different ExportFormat type from the format combo's. Only its JSON variants
        // are listed, keyed by value().
        for (t3.utils.export.ExportFormat choice : t3.utils.export.ExportFormat.values()) {
            if (choice.isJson) {
                jsonFormat.add(choice.value());
                jsonFormat.setData(choice.value(), choice);
            }
        }
        // job.getJsonFormat() must name a constant of this type, and that constant should be a
        // JSON one, or no listed item will match the text.
        jsonFormat.setText(t3.utils.export.ExportFormat.valueOf(job.getJsonFormat()).value());
        new Label(form, SWT.NONE);
        file = addPath("File", job.getFile(), false, true);
        targetDatabase = addText("Target database", job.getTargetDatabase());
        targetCollection = addText("Target collection", job.getTargetCollection());
    }

    /**
     * Opens the export defaults (folder, file name with placeholders, ...) as stored; its "Set as
     * default" stores them for the exports that follow.
     */
    private void openSettings() {
        // Each value comes from the ExportTab preference node with a fallback when it is not
        // stored. For example, the invalid-character replacement falls back to _ and the target
        // update mode to ASK_NEXT_TIME. The stored mode must be a TargetUpdateMode name for
        // valueOf.
        PreferenceNode stored = PreferencesStore.getInstance().getNode("ExportTab");
        new ExportSettingsDialog(getShell(), new CollectionInfo(stored.getProperty("defaultPath", ""),
                stored.getProperty("invalidCharReplacement", "_"), stored.getBoolean("disableCursorTimeout", false),
                stored.getProperty("defaultFilePlaceholder", ""), stored.getBoolean("showIncrementalExecutionOptions", false),
                TargetUpdateMode.valueOf(stored.getProperty("targetUpdateMode", TargetUpdateMode.ASK_NEXT_TIME.name())),
                stored.getBoolean("showDataMaskingIntegration", false)), true).open();
    }

    @Override
    public TaskEditorSupport getTaskSupport() {
        return taskSupport;
    }

    @Override
    protected ManagedJob getJob() {
        return job;
    }

    @Override
    protected String applyFields() {
        // All three must be given. For example, an empty collection field returns the first
        // message and leaves the job untouched.
        if (connectionOf(connection) == null || value(database) == null || value(collection) == null) {
            return "Choose the connection, database and collection to export.";
        }
        // The combo text is the key setData stored in buildFields, so this gives back the enum
        // constant.
        ExportFormat chosen = (ExportFormat) format.getData(format.getText());
        // A COLLECTION export needs a target collection, and every other format needs a file. For
        // example, COLLECTION with an empty target collection returns "Choose the collection to
        // export to."
        if (chosen == ExportFormat.COLLECTION ? value(targetCollection) == null : value(file) == null) {
            return chosen == ExportFormat.COLLECTION ? "Choose the collection to export to." : "Choose the file to export to.";
        }
        // Reached only when the checks pass. Every field is written, including the target fields
        // of a file export and the file of a collection export.
        job.setConnectionId(connectionOf(connection));
        job.setDatabase(value(database));
        job.setCollection(value(collection));
        job.setFilter(value(filter));
        job.setFormat(chosen.name());
        job.setJsonFormat(((t3.utils.export.ExportFormat) jsonFormat.getData(jsonFormat.getText())).name());
        job.setFile(value(file));
        job.setTargetDatabase(value(targetDatabase));
        job.setTargetCollection(value(targetCollection));
        return null;
    }
}
