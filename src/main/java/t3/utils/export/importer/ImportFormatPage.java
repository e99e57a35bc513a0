/*
 * A wizard page that shows one option button per import format and records the user's choice.
 * Building the controls adds a header, an option group, an upsell link for basic licenses and the
 * format buttons. Formats whose required feature is missing are disabled, and the first enabled
 * one is preselected. When the ROBO flag is on, only the two BSON formats are listed.
 * getSelectedFormat returns null if no format was enabled.
 */
package t3.utils.export.importer;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

import app.utils.AppRuntime;
import app.utils.FeatureFlag;
import app.utils.Localizer;
import t3.utils.export.options.ExportOptionBuilder;
import t3.utils.export.options.ExportOptionButton;
import t3.utils.export.options.ExportOptionGroup;
import t3.utils.export.widgets.UpsellLink;
import app.utils.gui.FeatureMessages;
import t3.utils.gui.wizard.BasePage;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class ImportFormatPage extends BasePage {

	/**
	 * Format selection
	 */
	private ImportType selectedFormat;

	public ImportFormatPage() {
        super("import_format_page");
		setTitle("Import format");
		setDescription("To start the import process, please select an input format");
	}

	@Override
	protected void createPageControls(Composite parent) {

		getShell().setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());
		parent.setLayout(GridLayoutBuilder.fillDefaults().margins(0, 0).create());
		createHeader(parent, getTitle(), getDescription());

		// Options group
		var group = new ExportOptionGroup(parent, SWT.NONE);
		group.setLayout(GridLayoutBuilder.fillDefaults().extendedMargins(15, 15, 0, 6).spacing(-1, 15).create());
		group.setLayoutData(GridDataBuilder.fillDefaults().align(4, 4).grab(true, false).create());

		boolean hasBasicLicense = AppRuntime.getLicenseInfo().isBasic();

		if(hasBasicLicense) {
			// The callback disposes every child of parent and rebuilds the whole page, so the
			// license checks and button states are worked out again.
			new UpsellLink(group, "enjoy more import formats", () -> {
				// Recreate the page controls
				for(var c : parent.getChildren()) {
					c.dispose();
				}
				createPageControls(parent);
				parent.layout(true, true);
			});
		}

		addFormatButtons(hasBasicLicense, group);
	}

	private void addFormatButtons(boolean hasValidLicense, ExportOptionGroup group) {
		boolean selected = false;
		for(var format : getVisibleFormats()) {
			String tooltip = "";
			// A format with no required feature is always allowed; any other format needs that
			// feature in the runtime.
			boolean formatSupportedLicense = format.getAppFeature() == null || AppRuntime.hasFeature(format.getAppFeature());

			// The upgrade tooltip is set only when the passed license flag is false and the
			// format's feature is missing.
			if(!hasValidLicense && !formatSupportedLicense) {
				tooltip = Localizer.translate(FeatureMessages.upgradeMessage(format.getAppFeature(), "import-wizard"));
			}

			var option = new ExportOptionButton(
					group,
					ExportOptionBuilder.create(format.getDescriptionTitle(), format.getDescriptionExtra())
							.tooltip(tooltip)
							.build()
			);

			addFormatOption(format, formatSupportedLicense, option);

			// Select the first enabled option
			if(!selected && formatSupportedLicense) {
				// Only the first allowed format is selected, focused and stored. For example, if
				// the first format is disabled and the second is allowed, the second one becomes
				// the choice.
				selected = true;
				option.setSelected(true);
				option.focus();
				setSelectedFormat(format);
			}
		}
	}

	@NotNull
	private static ImportType[] getVisibleFormats() {
		ImportType[] allFormats;
		if(FeatureFlag.ROBO.isEnabled()) {
			allFormats = Arrays.stream(ImportType.values()).filter(
					it -> it == ImportType.BSON_ARCHIVE || it == ImportType.BSON_FOLDER
			).toArray(ImportType[]::new);
		} else {
			allFormats = ImportType.values();
		}
		return allFormats;
	}

	private void addFormatOption(ImportType format, boolean formatSupportedLicense, ExportOptionButton option) {
		// Disabled options get no selection consumer, so they can never become the selected
		// format.
		if(formatSupportedLicense) {
			option.addSelectionConsumer(button -> setSelectedFormat(format));
		} else {
			option.setEnabled(false);
		}
    }

	private void setSelectedFormat(ImportType format) {
		selectedFormat = format;
	}

	public ImportType getSelectedFormat() {
		return selectedFormat;
	}
}
