/*
 * Builds a three-column SWT group with a combo for the root table's key field, a spinner for the
 * document limit, a reload button and, for file exports, the script path. The combo and the
 * spinner write straight into the session's mapping. A key change is also stored as a per-source
 * option and pushed into the mapping. It is then reported to the settings and to the
 * onKeyMappingChanged callback. The combo's list is rebuilt from the keys supplier each time the
 * combo is opened or focused. setVisible hides the group and relays out the editor.
 */
package t3.utils.export.settings.panels;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

import t3.utils.sqlexport.ConstraintHolder;
import t3.utils.sqlexport.mongomappings.TableMapping;
import t3.utils.storage.legacy.store.LegacyStoreCleaner;

/**
 * The export settings of a migration unit under its mapping tree: the document field that keys
 * the root table (stored per source), how many documents are exported, and reloading the sample
 * documents the mapping and preview are made from.
 */
public class ExportSettingsPanel {

    /**
     * Holds the mapping, settings and source id that every listener reads; the mapping may be
     * null, so each use checks it first.
     */
    private final ConstraintHolder session;
    private final Runnable relayout;
    private final Runnable onKeyMappingChanged;
    private final Supplier<Set<String>> keys;
    private final Group content;
    private final Combo keyCombo;
    private final Spinner limitSpinner;

    /**
     * @param reload              reloads the sample documents (and the mapping made from them)
     * @param hasSourceDatabase   whether the source collection is known (reloading needs it)
     * @param showTargetFile      show where the script is written, for a file export
     * @param relayout            lays out the editor after the panel changed size
     * @param onKeyMappingChanged told after the key field changed
     * @param keys                the field paths of the sample documents
     */
    public ExportSettingsPanel(Composite parent, ConstraintHolder session, Runnable reload, boolean hasSourceDatabase,
            boolean showTargetFile, Runnable relayout, Runnable onKeyMappingChanged, Supplier<Set<String>> keys) {
        this.session = session;
        this.relayout = relayout;
        this.onKeyMappingChanged = onKeyMappingChanged;
        this.keys = keys;
        content = new Group(parent, SWT.NONE);
        content.setText("Export settings");
        // Three columns: a label, then the field widgets; the key combo spans two columns and the
        // script label spans all three.
        content.setLayout(new GridLayout(3, false));
        content.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        new Label(content, SWT.NONE).setText("Primary key of the root table:");
        keyCombo = new Combo(content, SWT.DROP_DOWN);
        GridData keyData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        keyData.widthHint = 200;
        keyCombo.setLayoutData(keyData);
        keyCombo.setToolTipText("The document field whose values key the rows of the root table; child tables refer to it");
        // Shows the mapping's key, or "_id" when there is no mapping yet.
        keyCombo.setText(currentKey());
        // The list is filled lazily on mouse down and on focus, so the keys supplier is asked
        // again each time and later changes to its result are picked up.
        keyCombo.addListener(SWT.MouseDown, e -> fillKeys());
        keyCombo.addListener(SWT.FocusIn, e -> fillKeys());
        // Selection, Enter and leaving the field all commit the text; setKey ignores a key that is
        // already set, so several of these events for one edit do the work once.
        keyCombo.addListener(SWT.Selection, e -> setKey(keyCombo.getText()));
        keyCombo.addListener(SWT.DefaultSelection, e -> setKey(keyCombo.getText()));
        keyCombo.addListener(SWT.FocusOut, e -> setKey(keyCombo.getText()));

        new Label(content, SWT.NONE).setText("Documents to export (0 for all):");
        limitSpinner = new Spinner(content, SWT.BORDER);
        // A limit of 0 means all documents; the range is 0 to Integer.MAX_VALUE, with no digits, a
        // step of 1 and a page of 100. Without a mapping the spinner starts at 0.
        limitSpinner.setValues(session.getMapping() == null ? 0 : session.getMapping().getLimit(), 0, Integer.MAX_VALUE, 0, 1, 100);
        // Each modification is written to the mapping at once; with no mapping the value is
        // dropped.
        limitSpinner.addListener(SWT.Modify, e -> {
            if (session.getMapping() != null) {
                session.getMapping().setLimit(limitSpinner.getSelection());
            }
        });
        Button reloadButton = new Button(content, SWT.PUSH);
        reloadButton.setText("Reload sample documents");
        // Reloading needs the source collection, so the button is disabled without one.
        reloadButton.setEnabled(hasSourceDatabase);
        reloadButton.addListener(SWT.Selection, e -> reload.run());

        // Shown only when requested and when the export writes a file rather than to a server; the
        // path is the directory, then "/", then the file name.
        if (showTargetFile && !session.getSettings().isExportToServer()) {
            Label file = new Label(content, SWT.NONE);
            file.setText("Script: " + session.getSettings().getTargetDirectory() + "/" + session.getTargetFileName());
            file.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        }
    }

    /**
     * The key that the combo text is compared against: the mapping's key field, or "_id" when
     * there is no mapping.
     */
    private String currentKey() {
        TableMapping mapping = session.getMapping();
        return mapping == null ? "_id" : mapping.getKeyField();
    }

    private void fillKeys() {
        // Saved so that refilling the items doesn't lose what the user typed; it is put back after
        // setItems.
        String text = keyCombo.getText();
        // Insertion order keeps "_id" first and drops duplicates; for example, a supplier result
        // of {"_id","name",""} gives the items ["_id","name"].
        Set<String> items = new LinkedHashSet<>();
        items.add("_id");
        // A null supplier or a null result leaves just "_id"; null and empty keys are skipped.
        Set<String> found = keys == null ? null : keys.get();
        if (found != null) {
            for (String key : found) {
                if (key != null && !key.isEmpty()) {
                    items.add(key);
                }
            }
        }
        keyCombo.setItems(items.toArray(new String[0]));
        keyCombo.setText(text);
    }

    private void setKey(String key) {
        // Whitespace is trimmed, so " name " becomes "name". Blank text, or the key already in
        // use, does nothing, which also stops repeated events from storing it again.
        String field = key == null ? "" : key.trim();
        if (field.isEmpty() || field.equals(currentKey())) {
            return;
        }
        // The key is stored per source id; "_id" is stored as null instead of as its name.
        LegacyStoreCleaner.getInstance().setOption(session.getSourceId(), TableMapping.KEY_FIELD_OPTION,
                "_id".equals(field) ? null : field);
        TableMapping mapping = session.getMapping();
        if (mapping != null) {
            // The mapping's options are reloaded from the stored entry so the new key option
            // reaches it; the change event on the root source then notifies the mapping's
            // listeners.
            var entry = LegacyStoreCleaner.getInstance().getEntry(session.getSourceId());
            mapping.setOptions(entry == null ? null : entry.getOptions());
            mapping.fireChanged(mapping.getRootSource());
        }
        // The settings are told even when there is no mapping; the callback is optional.
        session.getSettings().keyMappingChanged();
        if (onKeyMappingChanged != null) {
            onKeyMappingChanged.run();
        }
    }

    /** The panel's control. */
    public Control getContent() {
        return content;
    }

    /**
     * Setting exclude takes the group out of the grid layout as well as hiding it, so no empty
     * space is left; relayout then lets the editor resize.
     */
    public void setVisible(boolean visible) {
        ((GridData) content.getLayoutData()).exclude = !visible;
        content.setVisible(visible);
        if (relayout != null) {
            relayout.run();
        }
    }
}
