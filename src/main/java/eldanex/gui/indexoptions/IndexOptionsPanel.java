/*
 * Builds and drives a scrollable SWT form for the options of one index definition: unique, sparse,
 * hidden, TTL with an expiry in seconds, and a partial filter expression. createControl must run
 * first; it creates the widgets, wires listeners that write into the shared IndexDefinitionModel
 * and copies the model into the widgets through updateFromModel. Listeners in this package write
 * the same model object and then call notifyChanged, so the IndexEditorModel fires its change
 * event. validate checks the TTL value and the partial filter, showing an error dialog on the
 * first problem.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import app.utils.document.DocumentField;
import app.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.bson.TextExtractor;
import app.utils.DocumentTextConverter;
import t3.eldanex.gui.index.support.IndexMessages;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Implements a panel that allows visual editing of index options.
 */

public class IndexOptionsPanel
{
   private static final String NO_OPTIONS_MESSAGE = "No options are set for this index.";
   
   private Composite parentComposite;
   private Composite uniqueRow;
   private Composite sparseRow;
   private Composite hiddenRow;
   private Composite ttlRow;
   PartialFilterSection partialSection;
   
   Button uniqueButton;
   Button sparseButton;
   Button hiddenButton;
   Button ttlButton;
   Text expireAfterText;

   /**
    * Editor-level model: supplies the read-only state, the server version check and the change
    * events.
    */
   private IndexEditorModel indexModel;
   /**
    * Definition model taken from indexModel; package-visible so the option listeners can write to
    * it directly.
    */
   IndexDefinitionModel model;

   /**
    * True while createControl runs, so widget events fired by the initial population do not raise
    * change events through notifyChanged.
    */
   private boolean initializing;
   
   public IndexOptionsPanel() {}

   /**
    * Returns the scrolled wrapper placed in parent. updateFromModel relies on the rows, buttons
    * and partial section created here, so it cannot run before this method.
    */
   public ScrolledComposite createControl(IndexEditorModel indexModel, Composite parent)
   {
      this.initializing = true;
      
      this.indexModel = indexModel;
      this.parentComposite = parent;
      this.model = indexModel.getDefinitionModel();
   
      // Only vertical scrolling is offered; the content expands to the available width.
      ScrolledComposite scrolledWindow = new ScrolledComposite(parent, SWT.V_SCROLL);
      
      scrolledWindow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
            
      Composite optionsContainer = new Composite(scrolledWindow, SWT.NONE); // Needed to make it scrollable
      optionsContainer.setLayout(GridLayoutBuilder.fillDefaults()
            .margins(0, 10)
            .spacing(5, 5)
            .create());
      optionsContainer.setLayoutData(GridDataBuilder.fillDefaults().grab(true, true).create());

      Label operationsHeader = new Label(optionsContainer, SWT.NONE);      
      operationsHeader.setLayoutData(GridDataBuilder.fillDefaults().create());
      operationsHeader.setText("Index options");
      operationsHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
      
      // The info banner appears only for a read-only index with no option set at all: not hidden,
      // sparse or unique, no TTL and no partial filter.
      if (indexModel.isReadOnly() && !model.isHidden() && !model.isSparse() && !model.isUnique() && null == model.getExpireAfterSeconds() && null == model.getPartialFilterExpression()) {      
         Composite messageContainer = new Composite(optionsContainer, SWT.BORDER);      
         messageContainer.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).create());                  
         messageContainer.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).create());      
         // Theme colour lookup with a fixed RGB fallback.
         messageContainer.setBackground(Theme.getColor("alternate-background", new RGB(214, 226, 248)));
         Label imageHolder = new Label(messageContainer, SWT.NONE);
         imageHolder.setImage(IconRegistry.getImage(IconKey.Info));
         Label message = new Label(messageContainer, SWT.NONE);
         message.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).create());
         message.setBackground(messageContainer.getBackground());
         message.setText(NO_OPTIONS_MESSAGE);
      }

      // Unique
      uniqueRow = new Composite(optionsContainer, SWT.NONE);      
      uniqueRow.setLayout(GridLayoutBuilder.fillDefaults().create());
      uniqueRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
      
      uniqueButton = new Button(uniqueRow, SWT.CHECK);
      uniqueButton.setText("Unique");
      uniqueButton.addSelectionListener(new PartialOptionListener(this));

      // Explain text
      Label explainLabel = new Label(uniqueRow, SWT.WRAP);
      explainLabel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
      explainLabel.setText("Prevents the insertion of documents where the index key(s) match(es) an already existing value in the collection. Often combined with the sparse option.");
      // Explanation labels are greyed out in read-only mode; the checkboxes themselves are
      // disabled later in updateRow.
      explainLabel.setEnabled(!indexModel.isReadOnly());

      // Sparse
      sparseRow = new Composite(optionsContainer, SWT.NONE);            
      sparseRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
      sparseRow.setLayout(GridLayoutBuilder.fillDefaults().create());
      
      sparseButton = new Button(sparseRow, SWT.CHECK);
      sparseButton.setText("Sparse");
      sparseButton.addSelectionListener(new SparseOptionListener(this, parent));

      // Explain text
      explainLabel = new Label(sparseRow, SWT.WRAP);
      explainLabel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
      explainLabel.setText("Omit references to documents that don't include the indexed field. For fields that are only present in some documents. They may provide significant space savings.");
      explainLabel.setEnabled(!indexModel.isReadOnly());

      // Hidden
      hiddenRow = new Composite(optionsContainer, SWT.NONE);
      hiddenRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
      hiddenRow.setLayout(GridLayoutBuilder.fillDefaults().create());
      
      hiddenButton = new Button(hiddenRow, SWT.CHECK);
      hiddenButton.setText("Hidden");
      // Disabling here is lasting: updateRow can only keep or remove the enabled state, never
      // restore it.
      hiddenButton.setEnabled(indexModel.isServerAtLeast44());// Only supported in 4.4 and newer
      hiddenButton.addSelectionListener(new HiddenSelectionListener(this));
      
      explainLabel = new Label(hiddenRow, SWT.WRAP);         
      explainLabel.setLayoutData(GridDataBuilder.swtDefaults().grab(true, false).create());
      explainLabel.setText("This index becomes invisible to the query planner and can't be used to support a query. Available only in MongoDB 4.4 servers and newer.");
      explainLabel.setEnabled(!indexModel.isReadOnly());
      
      // TTL
      ttlRow = new Composite(optionsContainer, SWT.NONE);    
      ttlRow.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
      ttlRow.setLayout(GridLayoutBuilder.fillDefaults().numColumns(3).create());

      ttlButton = new Button(ttlRow, SWT.CHECK);
      ttlButton.addSelectionListener(new TtlSelectionListener(this));
      ttlButton.setText("TTL");
      // The row has three columns; the checkbox and the explanation span all of them, so the
      // expiry label, field and seconds label share the next line.
      ttlButton.setLayoutData(GridDataBuilder.fillDefaults().span(3, 1).create());
            
      explainLabel = new Label(ttlRow, SWT.WRAP);
      explainLabel.setLayoutData(GridDataBuilder.swtDefaults().span(3, 1).grab(true, false).create());
      explainLabel.setText("A special type of index that MongoDB can use to automatically remove documents from a collection after a certain amount of time. The indexed field must be a date type.");
      explainLabel.setEnabled(!indexModel.isReadOnly());

      Label expireAfterLabel = new Label(ttlRow, SWT.NONE);
      expireAfterLabel.setText("Expire after");
      expireAfterLabel.setEnabled(!indexModel.isReadOnly());

      expireAfterText = (Text) WidgetFactory2.TEXT.create(ttlRow);
      expireAfterText.setLayoutData(GridDataBuilder.swtDefaults().hint(50, SWT.DEFAULT).create());      
      // Each edit stores the parsed expiry; text that is not a whole number, or an unchecked TTL
      // box, stores null in the model.
      expireAfterText.addModifyListener(e -> {
         model.setExpireAfterSeconds(getExpireAfter());
         notifyChanged();
      });
      // Starts disabled; updateFromModel enables it only when TTL is checked and the index is
      // editable.
      expireAfterText.setEnabled(false);

      Label secondsLabel = new Label(ttlRow, SWT.NONE);
      secondsLabel.setText("seconds");
      secondsLabel.setEnabled(!indexModel.isReadOnly());

      // Partial index filter expression
      partialSection = new PartialFilterSection(optionsContainer, indexModel.isReadOnly(), model, this);

      // Important - configure the scroll parameters
      scrolledWindow.setContent(optionsContainer);
      scrolledWindow.setExpandVertical(true);
      scrolledWindow.setExpandHorizontal(true);
      // The content is laid out for a width of 500 pixels; the height the options need at that
      // width is the minimum, below which the vertical scroll bar appears.
      scrolledWindow.setMinSize(optionsContainer.computeSize(500, SWT.DEFAULT));

      // Runs while initializing is still true, so the text put into the expiry field does not fire
      // a change event.
      updateFromModel(model);
      
      this.initializing = false;
      return scrolledWindow;
   }

   /**
    * Updates the control from the model
    */
   public void updateFromModel(IndexDefinitionModel model) {
      // Each checkbox follows its option, the expiry text and the partial filter editor are
      // refilled only when the model holds values, and enabled states are recomputed. A null model
      // value never clears the expiry field or the editor.
      updateRow(uniqueRow, uniqueButton, model.isUnique());
      updateRow(sparseRow, sparseButton, model.isSparse());
      updateRow(hiddenRow, hiddenButton, model.isHidden());
      updateRow(ttlRow, ttlButton, null != model.getExpireAfterSeconds());
      // For the partial filter, the editor container acts as the row and the Partial checkbox as
      // its button.
      updateRow(partialSection.getEditorContainer(), partialSection.getPartialCheckbox(), null != model.getPartialFilterExpression());

      // Expire after time
      if (null != model.getExpireAfterSeconds() && !SwtUtils.isNullOrDisposed(ttlRow)) {
         expireAfterText.setText(String.valueOf(model.getExpireAfterSeconds()));
      }

      // Follows the TTL checkbox state that was just set from the model.
      expireAfterText.setEnabled(!indexModel.isReadOnly() && ttlButton.getSelection());
      
      // Synchronize the partial filter expression editor with the model
      if (null != model.getPartialFilterExpression() && !SwtUtils.isNullOrDisposed(partialSection.getEditorContainer())) {
         ObjectField filter = model.getPartialFilterExpression();
         if (null != filter) {
            setPartialEnabled(true);
            
            // The filter value is wrapped in a fresh document so it can be rendered as multi-line
            // JSON text for the editor.
            DocumentField filterDoc = new DocumentField();
            filterDoc.setValue(filter.getValue());
            DocumentTextConverter textConverter = new TextExtractor();
            String filterStr = textConverter.withFormat(ExportFormat.JSON_SIMPLE_MULTILINE).convert(filterDoc).text;
         
            partialSection.getEditor().setText(filterStr);
         }
      }
	  
      // Update UI
      partialSection.updateEnabled();
      
      parentComposite.layout();
   }
   
   /**
    * Sets one checkbox from the model and lays the row out again; a null or disposed row or button
    * leaves everything untouched.
    */
   private void updateRow(Composite row, final Button rowButton, boolean isSelected) {
      if (SwtUtils.isNullOrDisposed(row)) return;      
      if (SwtUtils.isNullOrDisposed(rowButton)) return;

      // The enabled state can only be kept or cleared: a read-only index disables the box, and a
      // box disabled earlier, such as Hidden on an older server, stays disabled.
      rowButton.setEnabled(rowButton.getEnabled() && !indexModel.isReadOnly());

      if (isSelected) {
         rowButton.setSelection(true);
      }
      else {              
         rowButton.setSelection(false);
      }
      row.layout(true, true);
      parentComposite.layout();
   }

   /**
    * Reads the expiry only when TTL is checked. Example: "3600" gives 3600, while "", "1h" or an
    * unchecked box gives null; "-5" parses to -5 and is rejected only by validate.
    */
   final Long getExpireAfter() {
      if (SwtUtils.isNullOrDisposed(ttlButton) || SwtUtils.isNullOrDisposed(expireAfterText)) return null;

      if (ttlButton.getSelection()) {
         try {
            return Long.parseLong(expireAfterText.getText());
         }
         catch (NumberFormatException invalidExpireTime) {
            // will just allow the caller to return an error to the user
            return null;
         }
      }

      return null;
   }
   
   /**
    * Checks the Partial box and enables the editor together; does nothing if either widget is
    * gone.
    */
   private void setPartialEnabled(boolean enabled) {
      Widget[] widgets = new Widget[] { partialSection.getPartialCheckbox(), partialSection.getEditor() };
   
      if (SwtUtils.isAnyNullOrDisposed(widgets))
         return;

      partialSection.getPartialCheckbox().setSelection(enabled);
      partialSection.getEditor().setEnabled(enabled);
   }

   /**
    * @return true iff there are no errors
    */
   public boolean validate() {
      // With TTL checked, a missing, non-numeric or negative expiry shows an error and fails,
      // while zero passes. After that, applyFilter parses and stores the partial filter, showing
      // its own error on failure.
      if (SwtUtils.isNullOrDisposed(ttlButton) || SwtUtils.isNullOrDisposed(expireAfterText))
         return true;

      // validate expire after
      if (ttlButton.getSelection()) {
         Long expireAfter = getExpireAfter();
         if (expireAfter == null || expireAfter < 0L) {
            MessageDialogs.showErrorMessage(expireAfterText.getShell(), "Invalid Expire After", IndexMessages.getInvalidExpireAfterMessage());
            return false;
         }
      }

      // validate partial index expression
      return partialSection.applyFilter();
   }

   public PartialFilterSection getPartialSection() {
      return partialSection;
   }

   public Button getSparseButton() {
      return sparseButton;
   }

   public IndexEditorModel getModel() {
      return indexModel;
   }

   /**
    * Forwards changes to the editor model, except while createControl is still building the form.
    */
   public void notifyChanged() {
      if (!initializing)
         indexModel.fireIndexInfoChanged();
   }
}
