/*
 * Builds the geo options section of the index editor and syncs it with the index definition. It
 * has 2D lower bound, upper bound and bit precision fields, a 2dsphere version combo, and a
 * haystack bucket size field that is created only for servers before 4.9. Every text change or
 * combo selection calls applyToModel, which re-reads every control still present, writes every
 * value into the definition and fires one change event. suppressListeners is raised while
 * createControl and loadFromModel fill the widgets, so that filling them is not written back. In
 * read-only mode loadFromModel disables the controls after filling them.
 */
package eldanex.gui.indexoptions;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.Platform;
import app.utils.Localizer;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.connman.version.MongoServerVersion;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.eldanex.gui.index.model.IndexDefinitionModel;

public class GeoOptionsPanel {

	/**
	 * Width hint in pixels shared by every field label in the three groups so the input fields
	 * line up; Linux gets 110 instead of 100.
	 */
	private static final int labelWidth=Platform.isLinux()?110:100;

	private Text lowerBoundText;
	private Text upperBoundText;
	private Text bitPrecisionText;
	private Combo sphereVersionCombo;
	/**
	 * Stays null for servers at 4.9 or later, so every use checks it with isNullOrDisposed first.
	 */
	private Text bucketSizeText;
	
	private Composite optionsComposite;
	
	/**
	 * True while widgets are filled from the model; applyToModel returns at once while it is set.
	 */
	private boolean suppressListeners;
	
	private IndexEditorModel model;
	
	public GeoOptionsPanel() {
	}
	
	public Composite createControl(IndexEditorModel model, Composite parent) {
		this.model=model;
		// Raised before any field exists, because the modify listeners added below would otherwise
		// fire when loadFromModel sets the field texts.
		suppressListeners=true;
		
		optionsComposite = new Composite(parent, SWT.NONE);
		optionsComposite.setLayout(GridLayoutBuilder.create().spacing(0, 10).margins(5,5).build());
		optionsComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
				
		Label geoOptionsLabel = new Label(optionsComposite, SWT.NONE);
		// Spans all three columns of the nested grids below, so the heading sits on its own row.
		geoOptionsLabel.setLayoutData(GridDataBuilder.create().span(3, 1).build());
		geoOptionsLabel.setText("Geo options");
		geoOptionsLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		Composite geo2dComposite = new Composite(optionsComposite, SWT.NONE);
		// Three columns per row: label, input field and the help text added by
		// SwtUtils.addDescription.
		geo2dComposite.setLayout(GridLayoutBuilder.create().columns(3).spacing(5,8).build());
		geo2dComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

		Label geo2dLabel = new Label(geo2dComposite, SWT.NONE);
		geo2dLabel.setLayoutData(GridDataBuilder.create().span(3, 1).build());
		geo2dLabel.setText("2D");
		geo2dLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		Label lowerBoundLabel = new Label(geo2dComposite, SWT.NONE);
		lowerBoundLabel.setLayoutData(GridDataBuilder.create().minimumSize(25, -1).widthHint(labelWidth,-1).build());
		lowerBoundLabel.setText("Lower bound:");
		
		// The factory result is cast to Text because the listener and setText calls below need
		// that type.
		lowerBoundText = (Text) WidgetFactory2.textFactory.create(geo2dComposite);
		lowerBoundText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		// Fires on every keystroke, so each edit rewrites all geo values in the definition, not
		// only this one.
		lowerBoundText.addModifyListener(e -> applyToModel());
		
		SwtUtils.addDescription(geo2dComposite, "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n\n" + 
				"You can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.", 400);


		Label upperBoundLabel = new Label(geo2dComposite, SWT.NONE);
		upperBoundLabel.setLayoutData(GridDataBuilder.create().minimumSize(25, -1).widthHint(labelWidth,-1).build());
		upperBoundLabel.setText("Upper bound:");
		
		upperBoundText = (Text) WidgetFactory2.textFactory.create(geo2dComposite);
		upperBoundText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		upperBoundText.addModifyListener(e -> applyToModel());
		
		SwtUtils.addDescription(geo2dComposite, "By default, a 2d index assumes longitude and latitude and has boundaries of -180 inclusive and 180 non-inclusive. If documents contain coordinate data outside of the specified range, MongoDB returns an error.\n\n" + 
				"You can build a 2d geospatial index with a location range other than the default by specifying a different lower and upper bound.", 400);


		Label bitPrecisionLabel = new Label(geo2dComposite, SWT.NONE);
		bitPrecisionLabel.setLayoutData(GridDataBuilder.create().minimumSize(25, -1).widthHint(labelWidth,-1).build());
		bitPrecisionLabel.setText("Bit precision:");
		
		bitPrecisionText = (Text) WidgetFactory2.textFactory.create(geo2dComposite);
		bitPrecisionText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		// Bit precision is parsed as an integer in applyToModel, unlike the two bounds, which are
		// parsed as doubles.
		bitPrecisionText.addModifyListener(e -> applyToModel());

		SwtUtils.addDescription(geo2dComposite, "By default, a 2d index on legacy coordinate pairs uses 26 bits of precision, which is roughly equivalent to 60 centimeters of precision using the default range of -180 to 180. Precision is measured by the size in bits of the geohash values used to store location data. You can configure geospatial indexes with up to 32 bits of precision.", 400);
		
		Composite geo2DSphereComposite = new Composite(optionsComposite, SWT.NONE);
		geo2DSphereComposite.setLayout(GridLayoutBuilder.create().spacing(5,8).columns(3).build());
		geo2DSphereComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

		Label geo2DSphereLabel = new Label(geo2DSphereComposite, SWT.NONE);
		geo2DSphereLabel.setLayoutData(GridDataBuilder.create().span(3, 1).build());
		geo2DSphereLabel.setText("2D sphere");
		geo2DSphereLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

		Label sphereVersionLabel = new Label(geo2DSphereComposite, SWT.NONE);
		sphereVersionLabel.setLayoutData(GridDataBuilder.create().minimumSize(25, -1).widthHint(labelWidth,-1).build());
		sphereVersionLabel.setText("Sphere version:");
		
		// READ_ONLY lets the user only pick listed items. The item index doubles as the stored
		// version: index 1 is "Version 1", index 2 is "Version 2", and index 0, "(default)",
		// stores no version at all.
		sphereVersionCombo = new Combo(geo2DSphereComposite, SWT.READ_ONLY);

		sphereVersionCombo.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
		sphereVersionCombo.setItems(new String [] {"(default)", "Version 1", "Version 2"});
		sphereVersionCombo.select(0);
		
		// Appended as index 3 only when the server is at least 3.2, so the combo has 3 items on
		// older servers and 4 on newer ones.
		if (model.getServerConnection().isAtLeast(MongoServerVersion.of(3,2)))
			sphereVersionCombo.add("Version 3");
		
		// The listener calls applyToModel, the same path the text fields use.
		sphereVersionCombo.addSelectionListener(new SphereVersionListener(this));

		SwtUtils.addDescription(geo2DSphereComposite, "Choose the version of the 2dsphere index. MongoDB 2.6 introduced version 2 of 2dsphere indexes. Version 2 is the default version of 2dsphere indexes created in MongoDB 2.6.", 400);

		//Geo haystack options are only offered for servers before MongoDB 4.9:
		if (model.getServerConnection().isBefore(MongoServerVersion.of(4, 9, 0))) {
			// Created only in this branch; for newer servers the field stays null and any bucket
			// size already in the definition is cleared.
			Composite geoHaystackComposite = new Composite(optionsComposite, SWT.NONE);
			geoHaystackComposite.setLayout(GridLayoutBuilder.create().spacing(5,8).columns(3).build());
			geoHaystackComposite.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());

			Label geoHaystackLabel = new Label(geoHaystackComposite, SWT.NONE);
			geoHaystackLabel.setLayoutData(GridDataBuilder.create().span(3, 1).build());
			geoHaystackLabel.setText("Geo haystack");
			geoHaystackLabel.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));

			Label bucketSizeLabel = new Label(geoHaystackComposite, SWT.NONE);
			bucketSizeLabel.setLayoutData(GridDataBuilder.create().minimumSize(25, -1).widthHint(labelWidth,-1).build());
			bucketSizeLabel.setText("Bucket size:");
			
			bucketSizeText = (Text) WidgetFactory2.textFactory.create(geoHaystackComposite);
			bucketSizeText.setLayoutData(GridDataBuilder.create().align(SWT.FILL, SWT.FILL).grab(true, false).build());
			bucketSizeText.addModifyListener(e -> applyToModel());

			SwtUtils.addDescription(geoHaystackComposite, "You must specify the bucketSize option when creating a geoHaystack index. A bucketSize of 5 creates an index that groups location values that are within 5 units from a specified longitude and latitude. The bucketSize determines the granularity of the index. As of MongoDB 4.4, Bucket Size/geoHaystack is deprecated.", 400);
		} else {
			//Make sure its unset:
			if (null!=model.getDefinitionModel().getBucketSize())
				model.getDefinitionModel().setBucketSize((Double)null);
		}
		
		loadFromModel(model.getDefinitionModel());
		
		suppressListeners=false;
		return optionsComposite;
	}
	
	/**
	 * Raises suppressListeners itself, so it can also be called after createControl without the
	 * field updates being written back.
	 */
	public void loadFromModel(IndexDefinitionModel definitionModel) {
		suppressListeners=true;
		
		// setTextIfPresent skips absent or disposed fields, which covers the bucket size field on
		// newer servers.
		setTextIfPresent(lowerBoundText, Localizer.format(definitionModel.getLowerBound()));
		setTextIfPresent(upperBoundText, Localizer.format(definitionModel.getUpperBound()));
		setTextIfPresent(bitPrecisionText, Localizer.format(definitionModel.getBitPrecision()));
		
		if (!SwtUtils.isNullOrDisposed(sphereVersionCombo)) {
			Integer intVal=definitionModel.getSphereVersion();
			int count=sphereVersionCombo.getItemCount();
			if (count>0) {
				// A stored version is selected when it lies between 0 and the item count; null or
				// a negative value falls back to "(default)". Example: version 2 with 4 items
				// selects index 2, "Version 2".
				if (null!=intVal && intVal>=0 && intVal<=count) {
					sphereVersionCombo.select(intVal);
				} else {
					sphereVersionCombo.select(0);
				}
			}
		}
		
		setTextIfPresent(bucketSizeText, Localizer.format(definitionModel.getBucketSize()));
		
		// Read-only mode disables the inputs after they are filled, so the stored values stay
		// visible.
		if (model.isReadOnly()) {
			if (!SwtUtils.isNullOrDisposed(optionsComposite)) {
				// The four always-created controls are disabled together only when all four exist;
				// the bucket size field is handled on its own because it may not have been
				// created.
				if (!SwtUtils.isNullOrDisposed(lowerBoundText) && !SwtUtils.isNullOrDisposed(upperBoundText) && !SwtUtils.isNullOrDisposed(bitPrecisionText) && !SwtUtils.isNullOrDisposed(sphereVersionCombo)) {

					lowerBoundText.setEnabled(false);
					upperBoundText.setEnabled(false);
					bitPrecisionText.setEnabled(false);
					sphereVersionCombo.setEnabled(false);					
				}
				
				if (!SwtUtils.isNullOrDisposed(bucketSizeText)) {
					bucketSizeText.setEnabled(false);
				}
			}
		}
		
		suppressListeners=false;
		
	}
	
	/**
	 * Each present field is parsed in turn; a blank or unparseable entry becomes null and clears
	 * that setting in the definition. Example: bit precision "26" stores 26, while "26.5" or "abc"
	 * stores null. All values are written on every call, then one change event fires.
	 */
	public void applyToModel() {
		if (suppressListeners) return;
		
		if (!SwtUtils.isNullOrDisposed(bucketSizeText)) {
			// Parsed as a double, so "5" and "5.5" are both accepted.
			String maxLengthStr=bucketSizeText.getText();
			Double l=null;
			if (!StringUtils.isBlank(maxLengthStr))
				try {
					l=Double.parseDouble(maxLengthStr);
				} catch (NumberFormatException e) {}
	
			model.getDefinitionModel().setBucketSize(l);
		}			
		
		if (!SwtUtils.isNullOrDisposed(sphereVersionCombo)) {
			Integer sel=sphereVersionCombo.getSelectionIndex();
			// Index 0 is "(default)", so it clears the version; any other index is stored as the
			// version number.
			if (sel==0) sel=null;
			model.getDefinitionModel().setSphereVersion(sel);
		}			

		if (!SwtUtils.isNullOrDisposed(bitPrecisionText)) {
			String maxLengthStr=bitPrecisionText.getText();
			Integer l=null;
			if (!StringUtils.isBlank(maxLengthStr))
				try {
					// Integer.parseInt rejects decimals, so a fractional precision clears the
					// setting rather than being rounded.
					l=Integer.parseInt(maxLengthStr);
				} catch (NumberFormatException e) {}
	
			model.getDefinitionModel().setBitPrecision(l);
		}			

		if (!SwtUtils.isNullOrDisposed(upperBoundText)) {
			String maxLengthStr=upperBoundText.getText();
			Double l=null;
			if (!StringUtils.isBlank(maxLengthStr))
				try {
					l=Double.parseDouble(maxLengthStr);
				} catch (NumberFormatException e) {}
	
			model.getDefinitionModel().setUpperBound(l);
		}			

		if (!SwtUtils.isNullOrDisposed(lowerBoundText)) {
			String maxLengthStr=lowerBoundText.getText();
			Double l=null;
			if (!StringUtils.isBlank(maxLengthStr))
				try {
					l=Double.parseDouble(maxLengthStr);
				} catch (NumberFormatException e) {}
	
			model.getDefinitionModel().setLowerBound(l);
		}			

		// Fired even when none of the values changed.
		model.fireIndexInfoChanged();
	} //End save to model
	
	/**
	 * Lets callers pass fields that were never created or are already disposed without checking
	 * them first.
	 */
	private void setTextIfPresent(Text textField, String text) {
		if (SwtUtils.isNullOrDisposed(textField)) return;
		textField.setText(text);
	}
}
