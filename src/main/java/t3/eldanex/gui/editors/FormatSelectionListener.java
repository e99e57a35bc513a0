package t3.eldanex.gui.editors;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class FormatSelectionListener extends SelectionAdapter
{
	final FormatPanel owner;

	FormatSelectionListener(FormatPanel owner)
	{
		this.owner = owner;
	}

	/**
	 * Called when the format dropdown is selected; notifies the owner only when the selection changed.
	 */
	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Compares with the stored index, so picking the same entry again does not call
		// formatChanged.
		if (owner.formatCombo.getSelectionIndex() != owner.selectedIndex) {
			owner.selectedIndex = owner.formatCombo.getSelectionIndex();
			owner.formatChanged();
		}
	}
}
