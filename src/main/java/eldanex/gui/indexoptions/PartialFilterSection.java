/*
 * Builds the Partial option block of the index options form: a checkbox, an explanation, a JSON
 * editor for the filter expression, and Validate, Format and word-wrap controls. Editor edits and
 * applyFilter parse the JSON, store the result as the partial filter expression on the shared
 * IndexDefinitionModel, then fire a change on the owning panel's editor model. As the editor's
 * host it rebuilds the editor when editor options change, carrying the text and selection over
 * through filterText. updateEnabled ties the editability of the editor and its buttons to the
 * checkbox and the read-only flag.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import app.utils.document.DocumentField;
import t3.utils.settings.editor.EditorFontConfig;
import t3.utils.editor.EditorLanguage;
import t3.utils.editor.text.EditorHost;
import t3.utils.editor.text.JsonTextEditor;
import t3.utils.json.format.JsonQueryFormatter;
import t3.utils.parsing.JsonParseException2;
import t3.utils.shell.json.parser.JsonParser2;
import t3.utils.gui.dialogs.MessageDialogs;

public class PartialFilterSection implements EditorHost {

   /**
    * Returns the parsed filter, or null when the text is not valid JSON. With displayError set,
    * the parser's message, line and column go into a dialog and the caret is placed at the failing
    * offset; without it, failure is silent.
    */
   final DocumentField parseFilter(boolean displayError) {
      JsonParser2 parser = new JsonParser2();
      try {
         return parser.parse(editor.getText(), true);
      }
      catch (JsonParseException2 jpe) {
         if (displayError) {
            // Display the validation error in a message dialog
            String errorMessage = "Partial filter expression contains invalid JSON:\n\n" + jpe.getMessage() + " at line " +  jpe.getLine() + ", col " + jpe.getColumn();
            MessageDialogs.showInfoMessage(editor.getParent().getShell(), "JSON Validation", errorMessage);

            // Hilight the parse error offset in the editor
            editor.setSelection(jpe.getOffset(), jpe.getOffset());
         }
      }
      // Reached only after a parse error.
      return null;
   }

   private final Composite root;
   private final Composite editorContainer;
   /**
    * Not final: rebuildEditor disposes and replaces it.
    */
   JsonTextEditor editor;
   /**
    * Package-visible so PartialSelectionListener can read and reset it.
    */
   final Button partialCheckbox;
   private final Button formatButton;
   private final Button wordWrapButton;
   private final Button validateButton;
   private final IndexDefinitionModel model;
   private final IndexOptionsPanel owner;
   private boolean readOnly;

   /**
    * Keeps the editor's modify listener from writing to the model while the constructor, including
    * its first createEditor call, is still running.
    */
   private boolean initializing = true;

   /**
    * Pending text loaded into each newly created editor; null keeps the default empty object.
    */
   private String filterText = null;
   
   public PartialFilterSection(Composite parent, boolean readOnly, IndexDefinitionModel model, IndexOptionsPanel owner) {
      this.readOnly = readOnly;
      this.model = model;
      this.owner = owner;
      
      // Partial index filter expression
      root = new Composite(parent, SWT.NONE);
      root.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, true).create());
      root.setLayout(GridLayoutBuilder.fillDefaults().create());
      // Partial checkbox
      partialCheckbox = new Button(root, SWT.CHECK);
      partialCheckbox.setText("Partial");
      partialCheckbox.addSelectionListener(new PartialSelectionListener(this, owner, parent, model));

      // Explain text
      Label b = new Label(root, SWT.WRAP);
      b.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
      b.setText("Only index the documents in a collection that meet the filter expression entered below:");
      b.setEnabled(!readOnly);

      // Expression editor
      editorContainer = new Composite(root, SWT.NONE);
      editorContainer.setLayout(GridLayoutBuilder.fillDefaults().create());
      editorContainer.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, true).create());

      // Must come before the buttons bar, because the word-wrap checkbox reads its initial state
      // from the editor.
      createEditor();

      // Format and Validate buttons
      Composite buttonsBar = new Composite(root, SWT.NONE);
      buttonsBar.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).create());
      buttonsBar.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).create());
      
      validateButton = new Button(buttonsBar, SWT.NONE);
      validateButton.setLayoutData(GridDataBuilder.fillDefaults().align(1, 4).create());
      validateButton.setText("Validate");
      // On failure applyFilter already shows its own dialog, so only success is reported here.
      validateButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
         if (applyFilter())
            MessageDialogs.showInfoMessage(editor.getParent().getShell(), "JSON Validation", "Partial filter expression is valid");
      }));
      // Validate, Format and word wrap start disabled; updateEnabled turns them on together with
      // the editor.
      validateButton.setEnabled(false);
      
      formatButton = new Button(buttonsBar, SWT.NONE);
      formatButton.setLayoutData(GridDataBuilder.fillDefaults().align(1, 4).create());
      formatButton.setText("Format");
      formatButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> formatText()));
      formatButton.setEnabled(false);


      wordWrapButton = new Button(buttonsBar, SWT.CHECK);
      wordWrapButton.setLayoutData(GridDataBuilder.fillDefaults().align(SWT.END, SWT.CENTER).grab(true, false).create());
      wordWrapButton.setText("Enable word wrap");
      wordWrapButton.addSelectionListener(new PanelSelectionAdapter(this));
      wordWrapButton.setSelection(editor.isWordWrap());
      wordWrapButton.setEnabled(false);

      initializing = false;
   }

   /**
    * (Re-)creates the JSON editor. Used to create the initial editor
    * or to recreate it when the editor options change.
    */
   public void createEditor() {
      // The editor gets this section as its host, so option changes come back through onChanged.
      editor = new JsonTextEditor(editorContainer, SWT.BORDER, EditorLanguage.JAVA_JSON, 1538, this);
      // The height hint is seven text lines, scaled for the display.
      editor.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, true).hint(-1, SwtUtils.scaleHeight(editor.getLineHeight() * 7)).create());
      // The default text is an empty object; applyFilterText then replaces it when pending text
      // exists.
      editor.setText("{\n}");
      // While typing, invalid JSON stores null in the model without any dialog.
      editor.addTextModifyListener((ModifyListener) event -> {
         // Make sure that the change event isn't triggered when we are initializing (or being initialized) this page
         if (initializing == false) {
            // Update filter expression; null when the "partial" checkbox is unchecked
            model.setPartialFilterExpression(partialCheckbox.getSelection() ? parseFilter(false) : null);

            // Tell editor model that the index has changed
            owner.getModel().fireIndexInfoChangedForced();
         }
      });

      applyFilterText();

      root.layout(true, true);
   }

   /**
    * Formats only text that parses; otherwise the parse error dialog is shown and the editor is
    * left unchanged.
    */
   private void formatText() {
      String text = editor.getText();
      DocumentField options = parseFilter(true);      // validate the expression first
      if (null == options)
         return;

      // Formatting works on the raw text with the configured JSON format options, not on the
      // parsed document.
      String formatted = JsonQueryFormatter.format(text, EditorFontConfig.getInstance().getJsonFormatOptions());
      editor.replaceText(formatted, false);
   }
   
   
   public Composite getEditorContainer() {
      return editorContainer;
   }
   
   public Button getPartialCheckbox() {
      return partialCheckbox;
   }

   public JsonTextEditor getEditor() {
      return editor;
   }
   
   /**
    * Everything in the section is editable only when the index is not read-only and Partial is
    * checked. The word-wrap box is resynced from the editor each time, which matters after the
    * editor has been rebuilt.
    */
   public void updateEnabled() {
      boolean isEnabled = !readOnly && partialCheckbox.getSelection();
                  
      editor.setEditable(isEnabled);
      editor.setValidationEnabled(isEnabled);
      editor.getTextWidget().setEnabled(isEnabled);
      
      formatButton.setEnabled(isEnabled);
      validateButton.setEnabled(isEnabled);
      wordWrapButton.setSelection(editor.isWordWrap());
      wordWrapButton.setEnabled(isEnabled);
      root.layout(true, true);
   }

   // Start of "EditorHost" section

   @Override
   public String getEditorName() {
      return "IndexPartialFilterExpressionEditor";
   }

   @Override
   public void onChanged(boolean changed) {
      // Any option change rebuilds the editor; the flag is not consulted.
      rebuildEditor();
   }

   // Start of custom section

   /**
    * Note: sets editor filter textt but does not apply it to the editor. This can be used prior to the editor intiialization.
    */
   public void setFilterText(String filterText) {
      // Null is ignored, so any earlier pending text is kept.
      if (null == filterText)
         return;

      this.filterText = filterText;
   }

   /**
    * Recreates the editor, keeping its current text and selection.
    */
   private void rebuildEditor() {
      // Order matters: the text and selection must be read before dispose, and the text goes into
      // filterText so the createEditor call reloads it.
      if (SwtUtils.isNullOrDisposed(editor))
         return;

      setFilterText(editor.getText());

      int[] selectionRange = editor.getSelectionRange();
      editor.dispose();
      // Cleared so the disposed editor is not reused; applyFilterText also skips a null editor.
      editor = null;

      createEditor();
      // Reapplies the checkbox and read-only rules to the new editor and the buttons.
      updateEnabled();
      
      editor.setSelectionRange(selectionRange);
      root.layout(true, true);
   }

   /**
    * Sets the editor filter text and applies it to the editor.
    */
   public void setFilterTextAndApply(String filterText) {
      // Unlike setFilterText, this loads the text into the editor right away when one exists.
      if (null == filterText)
         return;

      this.filterText = filterText;

      applyFilterText();
   }
   
   private void applyFilterText() {
      // Nothing happens before the editor exists or when no text is pending.
      if (null == editor || null == filterText)
         return;

      editor.loadText(filterText);
   }


   /**
    * Commits the editor's filter to the model and reports whether it is acceptable. An unchecked
    * Partial box clears the filter and succeeds without firing a change; invalid JSON shows the
    * error dialog and fails, leaving the model as it was; valid JSON is stored and a change event
    * is fired. Fails if the checkbox is gone.
    */
   public boolean applyFilter() {
      if (SwtUtils.isNullOrDisposed(partialCheckbox))
         return false;

      if (!partialCheckbox.getSelection()) {
         model.setPartialFilterExpression(null);
         return true;
      }

      // Validate entered script.
      DocumentField filter = parseFilter(true);
      if (null == filter)
         return false;

      // Apply the parsed filter with the model.
      model.setPartialFilterExpression(partialCheckbox.getSelection() ? filter : null);

      // Notify edit window "model" that properties have changed
      owner.getModel().fireIndexInfoChanged();

      return true;
   }
}
