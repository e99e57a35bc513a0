/*
 * Shows an index definition as two JSON editors, one for the key fields and one for the index
 * options, and lets the user validate and apply them. Edits go into a copy of the given definition
 * model. Only a successful Apply parses both editors into the copy and then copies the fields and
 * options back into the original. Cancel leaves the original untouched. Validation parses each
 * editor and runs a field check followed by a chain of option validators. It stops at the first
 * error and can show that error in a message dialog.
 */
package eldanex.gui.indexoptions;

import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.eldanex.gui.index.support.CollationValidator;
import t3.eldanex.gui.index.support.GeoOptionsValidator;
import t3.eldanex.gui.index.support.IndexMessages;
import t3.eldanex.gui.index.support.StorageEngineValidator;
import t3.eldanex.gui.index.support.TextOptionsValidator;
import app.utils.DocumentTextConverter;
import app.utils.Platform;
import t3.utils.connman.version.MongoServerVersion;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.ObjectField;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.parsing.JsonParseException2;
import t3.utils.export.ExportFormat;
import t3.utils.gui.dialogs.AbstractDialog;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.bson.TextExtractor;
import t3.utils.shell.json.parser.JsonParser2;

public class IndexJsonDialog extends AbstractDialog {

    private final Shell shell;
    private JsonTextEditor fieldsEditor;
    private JsonTextEditor optionsEditor;

    private final IndexDefinitionModel indexModel;
    /**
     * Copy of indexModel that receives parsed editor text. It reaches indexModel only through the
     * OK case in buttonPressed.
     */
    private final IndexDefinitionModel workingModel;
    private final boolean readOnly;
    private final boolean serverSupportsHidden;
    /**
     * Id of the Validate JSON button, handled by its own case in buttonPressed.
     */
    protected static final int VALIDATE_BUTTON_ID = 101;
    /**
     * True while the dialog area is being built; saveDefinitions returns at once while it is set.
     */
    private boolean suppressUpdates = false;
    private final MongoServerVersion serverConnection;

    public IndexJsonDialog(final Shell shell, final IndexDefinitionModel indexModel, final boolean readOnly,
            MongoServerVersion serverConnection, boolean serverSupportsHidden) {
        super(shell);
        this.shell = shell;
        this.indexModel = indexModel;
        this.workingModel = indexModel.copy();
        this.readOnly = readOnly;
        this.serverConnection = serverConnection;
        this.serverSupportsHidden = serverSupportsHidden;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Set before building so that any save while the editors are created and filled is
        // ignored. It is cleared once the editors hold the model's text.
        suppressUpdates = true;
        final Composite container = (Composite) super.createDialogArea(parent);
        getShell().setText("Index JSON");

        buildEditors(container);
        suppressUpdates = false;

        return container;
    }

    /**
     * Adds a label that grabs spare width to the button bar, along with one extra grid column for
     * it, so the validate button sits apart from the OK and Cancel buttons.
     */
    private void addSpacerRow(final Composite parent) {
        //spacer
        parent.setLayoutData(GridDataBuilder.labelData().alignment(SWT.FILL, SWT.CENTER).grab(true, false).build());
        ((GridLayout) parent.getLayout()).numColumns++;
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
        final Label spacer = new Label(parent, SWT.NONE);
        // The -1 leaves the height at its default; only the width gets a hint of 50.
        spacer.setLayoutData(GridDataBuilder.labelData().alignment(SWT.FILL, SWT.FILL).grab(true, false).hint(50, -1).build());
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        final Button validateButton = createButton(parent, VALIDATE_BUTTON_ID, "Validate JSON", false);
        // Validation is disabled in read-only mode, matching the editors, which are not editable
        // then.
        validateButton.setEnabled(!readOnly);
        addSpacerRow(parent);

        // Button order depends on the platform: OK before Cancel on Windows, and Cancel before OK
        // elsewhere. OK is the default button in both layouts.
        if (Platform.isWindows()) {
            createButton(parent, OK, readOnly ? "OK" : "Apply JSON", true).setEnabled(!readOnly);
            createButton(parent, CANCEL, "Cancel", false);
        } else {
            createButton(parent, CANCEL, "Cancel", false);
            createButton(parent, OK, readOnly ? "OK" : "Apply JSON", true).setEnabled(!readOnly);
        }
    }

    @Override
    protected void buttonPressed(final int buttonId) {
        switch (buttonId) {
            case OK:
                if (readOnly) {
                    close();
                    break;
                }
                // validateFields also runs validateOptions, so Apply requires the field check,
                // every option validator and the hidden-option check to pass. On any failure the
                // dialog stays open.
                if (validateFields(true) && validateHiddenOption(true)) {
                    // The editors are parsed again here into the working copy; only its fields and
                    // options are then copied into the original model.
                    saveDefinitions();
                    indexModel.setFields(workingModel.getFields());
                    indexModel.setOptions(workingModel.getOptions());
                    close();
                }
                break;
            case CANCEL:
                close();
                break;
            case VALIDATE_BUTTON_ID:
                // Runs the same field and option checks as Apply but not the hidden-option check,
                // and confirms only when they pass.
                if (validateFields(true)) {
                    MessageDialogs.showInfoMessage(getShell(), "JSON Validation", "JSON OK!");
                }
                break;
            default:
                super.buttonPressed(buttonId);
                break;
        }
    }

    private void buildEditors(final Composite parent) {
        final Group composite = new Group(parent, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().build());
        composite.setLayoutData(GridDataBuilder.fillData().alignment(SWT.FILL, SWT.FILL).hint(450, 350).grab(true, true).build());

        Label label = new Label(composite, SWT.NONE);
        label.setText("Fields");
        label.setLayoutData(GridDataBuilder.labelData().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());

        fieldsEditor = new JsonTextEditor(composite, Platform.isMac() ? SWT.NONE : SWT.BORDER, EditorLanguage.JAVA_JSON, 1030);
        fieldsEditor.setLayoutData(GridDataBuilder.fillData().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
        fieldsEditor.setEditable(!readOnly);

        Label label2 = new Label(composite, SWT.NONE);
        label2.setText("Index Options");
        label2.setLayoutData(GridDataBuilder.labelData().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());

        optionsEditor = new JsonTextEditor(composite, Platform.isMac() ? SWT.NONE : SWT.BORDER, EditorLanguage.JAVA_JSON, 1030);
        optionsEditor.setLayoutData(GridDataBuilder.labelData().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
        optionsEditor.setEditable(!readOnly);

        // Fills both editors from the working copy while suppressUpdates is still true.
        populateEditors();
    }

    /**
     * Parses both editors without showing dialogs and stores the results in the working copy. Text
     * that fails to parse, or a disposed editor, is stored as an empty document instead of null.
     */
    public void saveDefinitions() {
        if (suppressUpdates) {
            return;
        }

        DocumentField fields = parseJsonEditor(fieldsEditor, false);
        if (fields == null) {
            fields = new DocumentField();
        }
        workingModel.setFields(fields);

        DocumentField options = parseJsonEditor(optionsEditor, false);
        if (options == null) {
            options = new DocumentField();
        }
        workingModel.setOptions(options);
    }

    /**
     * Converts the working copy's fields and options to multi-line JSON and puts the text in the
     * editors. A null part or a disposed editor leaves that editor's text unchanged.
     */
    public void populateEditors() {
        final DocumentTextConverter extractor = new TextExtractor();
        String fieldsContent = null, optionsContent = null;

        if (workingModel.getFields() != null) {
            fieldsContent = extractor.withFormat(ExportFormat.JSON_SIMPLE_MULTILINE).convert(workingModel.getFields()).text;
        }

        if (workingModel.getOptions() != null) {
            optionsContent = extractor.withFormat(ExportFormat.JSON_SIMPLE_MULTILINE).convert(workingModel.getOptions()).text;
        }

        if (!SwtUtils.isDisposed(fieldsEditor) && fieldsContent != null) {
            fieldsEditor.setText(fieldsContent);
        }

        if (!SwtUtils.isDisposed(optionsEditor) && optionsContent != null) {
            optionsEditor.setText(optionsContent);
        }
    }

    /**
     * Returns true only when the fields parse, IndexMessages reports no field error for the
     * connected server version, and validateOptions passes as well. With showErrorDialog false,
     * the same checks run without any dialogs.
     */
    public boolean validateFields(boolean showErrorDialog) {
        final DocumentField fields = parseJsonEditor(fieldsEditor, showErrorDialog);
        if (fields == null) {
            return false;
        }

        final Optional<String> fieldErrorMessage = IndexMessages.fieldsError(fields, serverConnection);
        if (fieldErrorMessage.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showErrorMessage(shell, "Error in Fields", fieldErrorMessage.get());
            }
            return false;
        }

        return validateOptions(showErrorDialog);
    }

    /**
     * Fails when the options contain a hidden key and serverSupportsHidden is false. Options
     * without that key, or any server that supports it, pass. The options are parsed again here,
     * so invalid JSON also fails this check.
     */
    private boolean validateHiddenOption(boolean showErrorDialog) {
        final DocumentField options = parseJsonEditor(optionsEditor, showErrorDialog);
        if (options == null) {
            return false;
        }
        if (null != options.getChild("hidden")) {
            if (!serverSupportsHidden) {
                if (showErrorDialog) {
                    MessageDialogs.showErrorMessage(shell, "Invalid index configuration",
                            "Hidden indexes require a MongoDB server of version 4.4 or higher, but the connected server effective version is "
                            + serverConnection.toMajorMinorString());
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the option checks in a fixed order: general options, text, geo, collation, then storage
     * engine. It returns false at the first failure, so at most one error dialog appears per call.
     */
    public boolean validateOptions(final boolean showErrorDialog) {
        final DocumentField options = parseJsonEditor(optionsEditor, showErrorDialog);
        if (options == null) {
            return false;
        }

        final Optional<String> optionsError = IndexMessages.optionsError(options);
        if (optionsError.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showErrorMessage(shell, "Error in Options", optionsError.get());
            }
            return false;
        }

        final Optional<String> textError = TextOptionsValidator.validate(options);
        if (textError.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showErrorMessage(shell, "Error in Text Options", textError.get());
            }
            return false;
        }

        final Optional<String> geoError = GeoOptionsValidator.validate(options);
        if (geoError.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showErrorMessage(shell, "Error in Geo Options", geoError.get());
            }
            return false;
        }

        // Collation is checked only when it is present as an object. A missing key or a value of
        // another type skips this validator.
        final FieldNode collation = options.getChild("collation");
        if (collation instanceof ObjectField) {
            final Optional<String> collationError = CollationValidator.validate(((ObjectField) collation));
            if (collationError.isPresent()) {
                if (showErrorDialog) {
                    MessageDialogs.showErrorMessage(shell, "Error in Collation", collationError.get());
                }
                return false;
            }
        }
        final Optional<String> storageEngineError = StorageEngineValidator.validate(options);
        if (storageEngineError.isPresent()) {
            if (showErrorDialog) {
                MessageDialogs.showErrorMessage(shell, "Error in Storage Engine", storageEngineError.get());
            }
            return false;
        }

        return true;
    }

    /**
     * Returns null for a disposed editor or for text that does not parse. The validators treat
     * null as failure, while saveDefinitions replaces it with an empty document.
     */
    private DocumentField parseJsonEditor(final JsonTextEditor editor, boolean showMessageDialog) {
        if (SwtUtils.isDisposed(editor)) {
            return null;
        }

        final JsonParser2 p = new JsonParser2();
        try {
            return p.parse(editor.getText(), true);
        } catch (JsonParseException2 e) {
            if (showMessageDialog) {
                // Chosen by identity, so any editor other than fieldsEditor is reported as
                // "Options".
                String heading = editor == fieldsEditor ? "Fields" : "Options";
                final String msg = String.format("%s definition contains invalid JSON:%n%n%s at line %s, col %s",
                        heading, e.getMessage(), e.getLine(), e.getColumn());
                MessageDialogs.showInfoMessage(shell, "JSON Validation", msg);
                // An empty selection at the error offset puts the caret at the reported position,
                // and the editor gets focus.
                editor.selectRange(e.getOffset(), e.getOffset());
                editor.setFocus();
            }
            return null;
        }
    }

}
