/*
 * Labels each JsonImportEntry row with how many fields its masking rules mask, or with "N/A" when
 * data masking is not available.
 */
package t3.utils.export.importer;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import t3.common.license.DisplayInfoProvider;
import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.UndoableAction;
import app.utils.AppRuntime;
import app.utils.Localizer;

class MaskingStatusLabelProvider extends ColumnLabelProvider {
	@Override
	public String getText(Object element) {
		DisplayInfoProvider licenseSnapshot = AppRuntime.getLicenseSnapshot();
        // "N/A" is shown only when neither the current license info nor the license snapshot
        // grants data masking.
        if(!AppRuntime.getLicenseInfo().hasDataMasking() && !licenseSnapshot.hasDataMasking()) {
            return "N/A";
		}
		final var importEntry = (JsonImportEntry) element;
		final UndoableAction dataMasking = importEntry.getDataMasking().getMaskingRules();

		// An entry without masking rules counts as zero masked fields.
		if(dataMasking == null) {
			return "0 fields masked";
		} else {
			int completedFields = dataMasking.getMaskedFieldCount();
			// The count is followed by the form of "field" that Localizer.plural returns for that
			// count.
			return completedFields + " " + Localizer.plural("field", completedFields) + " masked";
		}
	}
}
