/*
 * Builds a vertically scrolling panel that holds a collation editor and keeps it in step with the
 * collation of an index definition. createControl stores the editor model, builds the widgets,
 * loads the current collation and makes the editor read-only when the model is read-only. Each
 * editor change calls applyToModel, which writes the editor's document back and fires a change
 * event. The suppressListeners flag is raised only for the length of createControl, so changes the
 * editor reports during the initial load are not written back; loadFromModel does not raise it
 * itself.
 */
package eldanex.gui.indexoptions;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

import app.eldanex.gui.CollationEditor;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import app.utils.document.ObjectField;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.command.CommandBuilder;
import t3.eldanex.gui.index.model.IndexDefinitionModel;
import t3.eldanex.gui.index.support.CollationValidator;

public class CollationPanel {

	private CollationEditor collationEditor;
	private IndexEditorModel model;
	private boolean suppressListeners;
	
	public CollationPanel() {
	}

	public ScrolledComposite createControl(IndexEditorModel model, Composite parent) {
		suppressListeners=true;
		this.model=model;
		
		ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(GridDataBuilder.create().grab(true,false).build());

		Composite panelComposite = new Composite(scrolledComposite, SWT.NONE);
		panelComposite.setLayout(GridLayoutBuilder.create().build());
		panelComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, true).build());

		Label collationLabel=new Label(panelComposite, SWT.NONE);
		collationLabel.setText("Custom collation");
		collationLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		collationEditor=CollationEditor.create(panelComposite, SWT.NONE, null);
		
		// The lambda uses the method's model parameter, which is the same object just stored in
		// the field, so edits always target that model's definition.
		collationEditor.setOnChange(opt->applyToModel(model.getDefinitionModel()));

		if (collationEditor!=null) {
			collationEditor.setLayoutData(GridDataBuilder.createFill().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		}
				
		// Runs while suppressListeners is still true, so any change callback raised by setDocument
		// returns early in applyToModel instead of writing the loaded value straight back.
		loadFromModel(model.getDefinitionModel());


		if (model.isReadOnly()) {
			if (!SwtUtils.isNullOrDisposed(collationEditor)) {
				collationEditor.makeReadOnly();
			}
		}

		scrolledComposite.setContent(panelComposite);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// The minimum size is computed for a width of 500, so the scrolled composite shows its
		// vertical bar once the available height drops below the panel's preferred height at that
		// width.
		scrolledComposite.setMinSize(panelComposite.computeSize(500, SWT.DEFAULT));

		suppressListeners=false;
		return scrolledComposite;
	}
	
	/**
	 * A null collation clears the editor. A collation for which CollationValidator reports any
	 * error is not loaded, so the editor keeps whatever it showed before.
	 */
	public void loadFromModel(IndexDefinitionModel definitionModel) {
		ObjectField fld=definitionModel.getCollation();
		if (null==fld) {
			collationEditor.setDocument(null);
			return;
		}
		
		if (CollationValidator.findErrors(fld).isEmpty()) {
			// Only a collation with an empty error list reaches here; it is converted to a BSON
			// Document because the editor works on documents rather than field trees.
			Document dbOpts = CommandBuilder.toDocument(fld);
			collationEditor.setDocument(dbOpts);
		}
		
		if (model.isReadOnly()) {
			if (null!=collationEditor) collationEditor.setEditable(false);
		}
	}
	
	/**
	 * Exits early when there is no editor or while loading is in progress. An empty Optional from
	 * the editor is stored as a null collation, which clears it from the definition.
	 */
	public void applyToModel(IndexDefinitionModel definitionModel) {
		if (null==collationEditor) return;
		if (suppressListeners) return;
		definitionModel.setCollation((Document) collationEditor.getDocument().orElse(null));
		
		// Fired after every accepted edit, including one that cleared the collation.
		model.fireIndexInfoChanged();
	}
	
}
