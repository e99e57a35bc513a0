/*
 * Shows a dialog for editing export defaults: target folder, default file-name pattern,
 * target-path update mode, the replacement for OS-reserved characters, cursor timeout, and whether
 * the data masking and incremental execution panels are shown. The constructor copies these values
 * out of a CollectionInfo into fields, and widget listeners write edits back into those fields.
 * Some listeners are inline lambdas; others are separate same-package classes that receive this
 * dialog. JFace builds the dialog area before the button bar, so the folder field exists when
 * button state is first computed. buildSettings packs the fields into a new CollectionInfo, and
 * saveAsDefault writes them to the "ExportTab" preference node.
 */
package t3.utils.export.settings;

import java.util.function.Consumer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.FeatureFlag;
import app.utils.Platform;
import app.utils.AppConfig;
import app.utils.Feature;
import app.utils.AppRuntime;
import app.utils.NamingRules;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.OpenFolderDialog;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.export.CollectionInfo;
import t3.utils.export.TargetUpdateMode;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import app.utils.gui.PathField;
import t3.utils.filename.placeholder.Placeholders;

public class ExportSettingsDialog extends Dialog {
	
	/**
	 * Built during field initialization, before the constructor body runs; buildPathRules reads
	 * only static platform and naming data, so the text does not depend on the CollectionInfo.
	 */
	final String pathRules = buildPathRules();
	final boolean fileBasedUnits;
	
	/**
	 * Starts true and is combined with the folder field's validity in updateButtonStates; it is
	 * package-private, so same-package code such as the listener classes can reach it.
	 */
	boolean enabled = true;
	/**
	 * The fields below hold the dialog's working copies of the settings. Listeners update them as
	 * the user edits, and buildSettings and saveAsDefault read them without touching widgets.
	 */
	boolean cursorTimeoutDisabled;
	private String defaultPath;
	String defaultFilePlaceholder;
	private String invalidCharReplacement;
	boolean showIncrementalOptions;
	boolean showDataMaskingOptions;
	/**
	 * Must be non-null: createTargetUpdateSection switches on it and saveAsDefault calls name() on
	 * it, and both throw NullPointerException on null.
	 */
	TargetUpdateMode targetUpdateMode;
	private PathField targetFolderField;
	private Text replacementCharField;

	Button cursorTimeoutCheckbox;
	private Button setDefaultButton;
	private Button okButton;
	Text fileNameText;
	
	/**
	 * Only assigns fields from collectionInfo and never writes back to it, so the passed object
	 * keeps its values while the user edits.
	 */
	public ExportSettingsDialog(Shell parentShell, CollectionInfo collectionInfo, boolean fileBasedUnits) {
		super(parentShell);
		
		this.fileBasedUnits = fileBasedUnits;
		cursorTimeoutDisabled = collectionInfo.cursorTimeoutDisabled;
		defaultPath = collectionInfo.getDefaultPath();
		defaultFilePlaceholder = collectionInfo.getDefaultFilePlaceholder();
		invalidCharReplacement = collectionInfo.invalidCharReplacement;
		showIncrementalOptions = collectionInfo.showIncrementalOptions;
		targetUpdateMode = collectionInfo.targetUpdateMode;
		showDataMaskingOptions = collectionInfo.showDataMaskingOptions;
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite buttonBar = new Composite(parent, SWT.NONE);
		// Two columns: the "Set as default" button fills the left one, and the standard button bar
		// that super.createButtonBar builds is nested in the right one.
		buttonBar.setLayout(GridLayoutBuilder.create().numColumns(2).equalWidth(false).margins(10, 0, 0, 0).spacing(4, 4).build());
		buttonBar.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.BOTTOM).grab(true, false).build());
		
		setDefaultButton = new Button(buttonBar, SWT.PUSH);
		setDefaultButton.setText("Set as default");
		setDefaultButton.setLayoutData(GridDataBuilder.create().alignment(SWT.LEFT, SWT.CENTER).grab(true, false).build());
		// Created before the standard buttons so it lands in the left, grabbing column and stays
		// left-aligned apart from OK and Cancel.
		setDefaultButton.addSelectionListener(new SetDefaultListener(this));
	
		super.createButtonBar(buttonBar);
		
		// The OK button exists only after super.createButtonBar returns, so it is fetched here;
		// updateButtonStates needs both buttons set before it can apply an initial enabled state.
		okButton = getButton(Dialog.OK);
		updateButtonStates();
		
		return buttonBar;
	}
	
	/**
	 * Persists the current working values, not the original ones, under seven keys. The update
	 * mode is stored by its enum constant name, e.g. ALWAYS_UPDATE is written as "ALWAYS_UPDATE".
	 */
	final void saveAsDefault() {
		PreferenceNode node = PreferencesStore.getInstance().getNode("ExportTab");
		node.putString("defaultPath", defaultPath);
		node.putString("defaultFilePlaceholder", defaultFilePlaceholder);
		node.putString("invalidCharReplacement", invalidCharReplacement);
		node.putBoolean("disableCursorTimeout", cursorTimeoutDisabled);
		node.putBoolean("showIncrementalExecutionOptions", showIncrementalOptions);
		node.putString("targetUpdateMode", targetUpdateMode.name());
		node.putBoolean("showDataMaskingIntegration", showDataMaskingOptions);
	}
	
	@Override
	protected Control createContents(Composite parent) {
		// The title is set before super.createContents, which builds the dialog area and then the
		// button bar.
		getShell().setText("Export settings");
		return super.createContents(parent);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(GridLayoutBuilder.create().marginSize(0, 0).build());
		area.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
		
		createTabs(area);
		
		return area;
	}
	
	private void createTabs(Composite parent) {
		Composite tabsComposite = new Composite(parent, SWT.NONE);
		// The 475 width hint matches the 475 minimum width that configureShell scales for the
		// shell.
		tabsComposite.setLayout(GridLayoutBuilder.create().margins(14, 14, 14, 0).spacing(-1, 10).build());
		tabsComposite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).hint(475, -1).build());
		
		// CTabItem needs a CTabFolder parent, so PipelineBar serves as the tab folder that holds
		// both tabs.
		PipelineBar folder = new PipelineBar(tabsComposite, true);
		folder.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
		
		CTabItem generalTab = new CTabItem(folder, SWT.NONE);
		generalTab.setText("General export settings");
		generalTab.setControl(createGeneralTab(folder));
		
		// The advanced tab, with the data masking and incremental execution choices, is built only
		// while the ROBO flag is off; with the flag on, those two fields keep the values from
		// CollectionInfo.
		if (!FeatureFlag.ROBO.isEnabled()) {
			CTabItem advancedTab = new CTabItem(folder, SWT.NONE);
			advancedTab.setText("Advanced features");
			advancedTab.setControl(createAdvancedTab(folder));
		}
	}
	
	private Composite createGeneralTab(Composite parent) {
		Composite generalComposite = new Composite(parent, SWT.NONE);
		generalComposite.setLayout(GridLayoutBuilder.create().margins(15, 15, 5, 25).spacing(-1, 10).build());
		generalComposite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());

		// The sections are stacked in this order in a one-column grid, so the order of these calls
		// is the on-screen order.
		createTargetFolderSection(generalComposite);
		createFileNameSection(generalComposite);
		
		createTargetUpdateSection(generalComposite);
		SwtUtils.balance(generalComposite);
		
		createReplaceCharsSection(generalComposite);
		SwtUtils.balance(generalComposite);
		
		createPerformanceSection(generalComposite);

		return generalComposite;
	}
	
	private void createTargetFolderSection(Composite generalComposite) {
		Label targetFolderHeader = new Label(generalComposite, SWT.NONE);
		targetFolderHeader.setText("Target folder for new export units");
		targetFolderHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		// The field's value is copied to an effectively final local before the lambda captures it.
		// A lambda reading defaultPath directly would see later edits rather than the path as it
		// stood when the section was built.
		String oldDefaultPath = defaultPath;
		
		// The first lambda stores typed edits, the second runs the folder picker, and the third
		// returns the path captured above.
		targetFolderField = new PathField(generalComposite, 
			(Consumer<String>) value -> defaultPath = value,
			() -> {
				// The picker starts at the current working path. If the user cancels, the picker
				// returns null, defaultPath is left as it was and null is passed back to the
				// field.
				String path = new OpenFolderDialog(getShell(), "Select Default Output Directory")
					.setInitialPath(defaultPath)
					.open();
				if (path != null) {
					defaultPath = path;
				}
				return path;
			},
			() -> oldDefaultPath
		);
		targetFolderField.setValue(defaultPath);
		// Every change to the folder re-runs updateButtonStates, so OK and "Set as default" follow
		// the field's validity.
		targetFolderField.addChangeListener(event -> updateButtonStates());
	}
	
	private void createFileNameSection(Composite generalComposite) {
		Label fileNameHeader = new Label(generalComposite, SWT.NONE);
		fileNameHeader.setText("File name for new file-based export units");
		fileNameHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		Label hintLabel = new Label(generalComposite, SWT.WRAP);
		hintLabel.setText(fileNameHint());
		hintLabel.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		Composite fileNameComposite = new Composite(generalComposite, SWT.NONE);
		// Three columns, so the text box and the toolbar holding the placeholder drop-down share
		// one row.
		fileNameComposite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).numColumns(3).build());
		fileNameComposite.setLayoutData(GridDataBuilder.create().grab(true, false).alignment(SWT.FILL, SWT.FILL).build());
		
		fileNameText = new Text(fileNameComposite, SWT.BORDER);
		fileNameText.setLayoutData(GridDataBuilder.createFilled().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		// The modify listener is attached before the initial setText, so loading the saved
		// placeholder fires it once. A null placeholder leaves the box empty.
		fileNameText.addModifyListener(new FileNameModifyListener(this));
		if (defaultFilePlaceholder != null) {
			fileNameText.setText(defaultFilePlaceholder);
		}
		
		// A pop-up menu owned by the shell. The menu items and the drop-down tool item below each
		// get a listener built with this dialog.
		Menu placeholderMenu = new Menu(getShell());
		
		MenuItem exportSourceItem = new MenuItem(placeholderMenu, SWT.NONE);
		exportSourceItem.setText("Export source - " + Placeholders.EXPORT_SOURCE);
		exportSourceItem.addSelectionListener(new ExportSourceItemListener(this));
		
		MenuItem dateTimeItem = new MenuItem(placeholderMenu, SWT.NONE);
		dateTimeItem.setText("Date and time - " + Placeholders.DATETIME);
		dateTimeItem.addSelectionListener(new DateTimeItemListener(this));
		
		MenuItem dateItem = new MenuItem(placeholderMenu, SWT.NONE);
		dateItem.setText("Date - " + Placeholders.DATE);
		dateItem.addSelectionListener(new DateItemListener(this));
		
		MenuItem timeItem = new MenuItem(placeholderMenu, SWT.NONE);
		timeItem.setText("Time - " + Placeholders.TIME);
		timeItem.addSelectionListener(new TimeItemListener(this));
		
		MenuItem clearAllItem = new MenuItem(placeholderMenu, SWT.NONE);
		clearAllItem.setText("Clear all");
		clearAllItem.addSelectionListener(new ClearAllListener(this));
		
		ToolItem placeholderItem = new ToolItem((ToolBar) WidgetFactory2.toolBarProvider.getToolBar(fileNameComposite), SWT.DROP_DOWN);
		placeholderItem.setImage(IconRegistry.get(IconKey.PlaceholderAdd));
		placeholderItem.addSelectionListener(new InsertPlaceholderListener(this, placeholderItem, placeholderMenu));
	}
	
	private String fileNameHint() {
		// Explains the empty value: an empty file name is a valid choice, as isValidFileName also
		// shows, and stands for "use the source name".
		return "New export units will use this as the default file name. By leaving this empty, " + AppRuntime.getDisplayName() + " will use the name of the source as the default instead.";
	}
	
	private void createTargetUpdateSection(Composite parent) {
		Label header = new Label(parent, SWT.NONE);
		header.setText("Update target path on source change");
		header.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		Composite composite = new Composite(parent, SWT.NONE);
		// A nested composite keeps the description and the three radios tightly spaced, 5 pixels
		// apart, inside the 10-pixel spacing of the tab.
		composite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).spacing(-1, 5).build());
		composite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		Label description = new Label(composite, SWT.WRAP);
		description.setText("This option defines whether the target path of an export unit is automatically updated when its source is changed.");
		description.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		// The three radios share one parent, so SWT treats them as a single exclusive group,
		// separate from the radios in the advanced tab.
		Button alwaysAsk = new Button(composite, SWT.RADIO);
		alwaysAsk.setText("Always ask");
		alwaysAsk.addSelectionListener(new AlwaysAskListener(this));
		
		Button alwaysUpdate = new Button(composite, SWT.RADIO);
		alwaysUpdate.setText("Always update target path");
		alwaysUpdate.addSelectionListener(new AlwaysUpdateListener(this));
		
		Button neverUpdate = new Button(composite, SWT.RADIO);
		neverUpdate.setText("Never update target path");
		neverUpdate.addSelectionListener(new CopyMode(this));
		
		// Selects exactly one radio to match the loaded mode and clears the other two. A mode with
		// no case here would leave all three unselected.
		switch (targetUpdateMode) {
			case ASK_NEXT_TIME:
				alwaysAsk.setSelection(true);
				alwaysUpdate.setSelection(false);
				neverUpdate.setSelection(false);
				break;
			case ALWAYS_UPDATE:
				alwaysAsk.setSelection(false);
				alwaysUpdate.setSelection(true);
				neverUpdate.setSelection(false);
				break;
			case NEVER_UPDATE:
				alwaysAsk.setSelection(false);
				alwaysUpdate.setSelection(false);
				neverUpdate.setSelection(true);
				break;
		}
	}
	
	private void createReplaceCharsSection(Composite generalComposite) {
		Label invalidCharHeader = new Label(generalComposite, SWT.NONE);
		invalidCharHeader.setText("Replace OS reserved characters");
		invalidCharHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		Composite composite = new Composite(generalComposite, SWT.NONE);
		composite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).spacing(-1, 5).build());
		composite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		label.setText(
			"Certain characters are reserved by the Operating System and may cause issues if present in the name of a file. " + AppRuntime.getDisplayName() + " replaces them in database and collection names when exporting from Server, Database, Collections, Views, GridFS buckets or System collections with the following:"
		);
		
		replacementCharField = new Text(composite, SWT.BORDER | SWT.CENTER);
		// The initial value is set before the verify listener is added, so it is not checked
		// against the reserved-character rule.
		replacementCharField.setText(invalidCharReplacement);
		// One character at most. The verify listener then cancels any insertion containing a
		// reserved character, so the box holds either one allowed character or nothing.
		replacementCharField.setTextLimit(1);
		replacementCharField.setLayoutData(GridDataBuilder.create().hint(20, -1).alignment(SWT.LEFT, SWT.FILL).grab(false, false).build());
		
		replacementCharField.addVerifyListener(event -> event.doit = !NamingRules.containsInvalidChars(event.text));
		// Keeps the working value in sync on every accepted edit, including deletion to an empty
		// string.
		replacementCharField.addModifyListener(event -> invalidCharReplacement = replacementCharField.getText());
	}
	
	private void createPerformanceSection(Composite generalComposite) {
		Label performanceHeader = new Label(generalComposite, SWT.NONE);
		performanceHeader.setText("Export performance");
		performanceHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		Composite composite = new Composite(generalComposite, SWT.NONE);
		composite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).spacing(-1, 5).build());
		composite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		
		cursorTimeoutCheckbox = new Button(composite, SWT.CHECK);
		cursorTimeoutCheckbox.setText("Disable cursor timeout");
		// Starts from the loaded flag. CursorTimeoutListener, built with this dialog, handles
		// later toggles.
		cursorTimeoutCheckbox.setSelection(cursorTimeoutDisabled);
		cursorTimeoutCheckbox.addSelectionListener(new CursorTimeoutListener(this));
		
		Label label = new Label(composite, SWT.WRAP);
		label.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
		label.setText("This option ensures a cursor never times out in the middle of an export operation. Uncheck this if you encounter issues with zombie cursors after exporting.");
	}
	
	private Composite createAdvancedTab(Composite parent) {
		Composite advancedComposite = new Composite(parent, SWT.NONE);
		advancedComposite.setLayout(GridLayoutBuilder.create().margins(15, 15, 5, 25).spacing(-1, 10).build());
		advancedComposite.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, true).build());
		
		// Each feature block has its own composite, so its radio pair forms a separate exclusive
		// group and the data masking and incremental choices do not clear each other.
		Composite dataMaskingComposite = new Composite(advancedComposite, SWT.NONE);
		dataMaskingComposite.setLayout(GridLayoutBuilder.create().marginSize(0, 0).spacing(-1, 10).build());
		dataMaskingComposite.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
		
		Label dataMaskingHeader = new Label(dataMaskingComposite, SWT.NONE);
		dataMaskingHeader.setText("Data Masking integration");
		dataMaskingHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		// The notice about the license is added only when the feature is unavailable. The show and
		// hide radios below are still created and stay usable in either case.
		if (!AppRuntime.canUseFeature(Feature.DATA_MASKING)) {
			Group noLicenseContainer = new Group(dataMaskingComposite, SWT.NONE);
			noLicenseContainer.setLayout(GridLayoutBuilder.create().build());
			noLicenseContainer.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
			
			Label icon = new Label(noLicenseContainer, SWT.NONE);
			icon.setText("");
			icon.setImage(IconRegistry.get(IconKey.Info));
			icon.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.TOP).build());
			
			Link link = new Link(noLicenseContainer, SWT.WRAP);
			link.setText(
				"Data masking is an Ultimate-only feature. To learn more about our Ultimate license, "
				+ "get in touch with our Sales team at " + AppConfig.salesContact.getAddress() + "."
			);
			SwtUtils.styleLink(link);
			link.setLayoutData(GridDataBuilder.createFilled().alignment(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
		}
		
		Label description = new Label(dataMaskingComposite, SWT.WRAP);
		description.setText("Show Data Masking panel for each export unit. Having it hidden will disable the feature.");
		description.setLayoutData(GridDataBuilder.createFilled().grab(true, false).build());
		
		Button showOption = new Button(dataMaskingComposite, SWT.RADIO);
		showOption.setText("Show Data Masking options");
		// The two radios mirror each other from the same flag: true selects "Show", false selects
		// "Hide".
		showOption.setSelection(showDataMaskingOptions);
		
		Button hideOption = new Button(dataMaskingComposite, SWT.RADIO);
		hideOption.setText("Hide Data Masking options");
		hideOption.setSelection(!showDataMaskingOptions);
		
		// Listeners are attached after the initial selections, so setting up the radios does not
		// run them.
		showOption.addSelectionListener(new AppWindow(this));
		hideOption.addSelectionListener(new TreeSectionBuilder(this));
		
		SwtUtils.balance(advancedComposite);
		
		// Composite for options and their descriptions
		Composite section = new Composite(advancedComposite, SWT.NONE);
		section.setLayout(GridLayoutBuilder.create().marginSize(0, 0).spacing(-1, 10).build());
		section.setLayoutData(GridDataBuilder.createFilled().grab(true, true).build());
		
		// Header for the options
		Label sectionHeader = new Label(section, SWT.NONE);
		sectionHeader.setText("Incremental Execution");
		sectionHeader.setFont(FontSettings.getFont(FontKey.DIALOG_TITLE_MAIN_FONT, Display.getDefault()));
		
		// Same layout as the data masking notice, but the group's columns are not forced to equal
		// width.
		if (!AppRuntime.canUseFeature(Feature.PYLO)) {
			Group noLicenseContainer = new Group(section, SWT.NONE);
			noLicenseContainer.setLayout(GridLayoutBuilder.create().equalWidth(false).build());
			noLicenseContainer.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());
			
			Label icon = new Label(noLicenseContainer, SWT.NONE);
			icon.setText("");
			icon.setImage(IconRegistry.get(IconKey.Info));
			icon.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.TOP).build());
			
			Link link = new Link(noLicenseContainer, SWT.WRAP);
			link.setText(
				"Incremental execution is an Ultimate-only feature. To learn more about our Ultimate license, "
				+ "get in touch with our Sales team at " + AppConfig.salesContact.getAddress() + "."
			);
			SwtUtils.styleLink(link);
			link.setLayoutData(GridDataBuilder.createFilled().alignment(SWT.FILL, SWT.BEGINNING).grab(true, false).build());
		}
		
		Label showDescription = new Label(section, SWT.WRAP);
		showDescription.setText(
			"Show Incremental Execution panel for each export unit. Having it hidden will disable the feature.");
		showDescription.setLayoutData(GridDataBuilder.create().alignment(SWT.FILL, SWT.FILL).grab(true, false).build());

		Button show = new Button(section, SWT.RADIO);
		show.setText("Show Incremental Execution");
		show.setSelection(showIncrementalOptions);

		Button hide = new Button(section, SWT.RADIO);
		hide.setText("Hide Incremental Execution");
		hide.setSelection(!showIncrementalOptions);
		
		show.addSelectionListener(new OptionsPanelBase(this));
		// Unlike the show listener, this one also receives both radio buttons.
		hide.addSelectionListener(new HideIncrementalListener(this, hide, show));

		return advancedComposite;
	}
	
	/**
	 * Fixed size; the minimum set in configureShell is then the size the user works with.
	 */
	protected boolean isResizable() {
		return false;
	}
	
	/**
	 * Reads only fields, so it reflects every accepted edit, including a folder picked in the
	 * picker, and can still be called once the widgets are disposed.
	 */
	public CollectionInfo buildSettings() {
		return new CollectionInfo(defaultPath, invalidCharReplacement, cursorTimeoutDisabled, defaultFilePlaceholder, showIncrementalOptions, targetUpdateMode, showDataMaskingOptions);
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// Minimum size given in unscaled units and converted through SwtUtils.scaleX and scaleY
		// for the display.
		shell.setMinimumSize(SwtUtils.scaleX(475), SwtUtils.scaleY(675));
	}
	
	/**
	 * Setting a selection at the text length puts the caret after the last character, e.g. offset
	 * 3 for "abc".
	 */
	final void moveCaretToEnd() {
		fileNameText.setSelection(fileNameText.getText().length());
	}
	
	/**
	 * Returns false when the file-name box is disposed or the text is null. Empty text is
	 * accepted, and the other rules apply only to non-empty names.
	 */
	final boolean isValidFileName(String text) {
		if (SwtUtils.isDisposed(fileNameText) || text == null) {
			return false;
		}
		
		if (text.isEmpty()) {
			return true;
		}
		
		// Examples: "   " fails as blank, "report." and "report " fail for the trailing dot or
		// space, "report" passes unless NamingRules flags a character or reserved name in it.
		boolean hasOnlySpaces = text.isBlank();
		boolean endsWithSpaceOrDot = text.endsWith(".") || text.endsWith(" ");
		boolean hasInvalidCharacters = NamingRules.containsInvalidChars(text);
		boolean hasReservedName = NamingRules.containsReservedName(text);
		
		return !hasOnlySpaces && !endsWithSpaceOrDot && !hasInvalidCharacters && !hasReservedName;
	}
	
	final void updateButtonStates() {
		// Returns early if either button is disposed.
		if (SwtUtils.isDisposed(setDefaultButton) || SwtUtils.isDisposed(okButton)) {
			return;
		}
		// Both buttons get the same state: enabled only when the folder field reports a valid path
		// and the enabled flag is true.
		setDefaultButton.setEnabled(targetFolderField.isValid() && enabled);
		okButton.setEnabled(targetFolderField.isValid() && enabled);
	}
	
	private String buildPathRules() {
		String invalidChars = NamingRules.getInvalidCharacters() + "\n";
		// On Windows the text lists four rules (reserved characters, trailing space or dot,
		// whitespace only, reserved words); on other platforms it lists only the first and third.
		if (Platform.isWindows()) {
			return "The path can't contain any of the following characters: " + invalidChars +
					"The path can't contain ended with space or dot\n" +
					"The path can't consist of whitespace(s)\n" +
					"The path can't contain any OS reserved words\n";
		}
		else {
			return "The path can't contain any of the following characters: " + invalidChars +
					"The path can't consist of whitespace(s)";
		}
	}

}
