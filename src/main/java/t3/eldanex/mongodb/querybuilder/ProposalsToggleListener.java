/*
 * Selection listener that flips the group's field name proposal flag, shows the new state on
 * fieldNamesItem, saves it to the application settings and then applies the change through the
 * group's callbacks.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.settings.AppSettings;

/* package */ class ProposalsToggleListener extends SelectionAdapter
{
	final QueryGroup group;

	ProposalsToggleListener(QueryGroup group)
	{
		this.group = group;
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		group.fieldNameProposals = !group.fieldNameProposals;
		group.fieldNamesItem.setSelection(group.fieldNameProposals);
		AppSettings.getInstance().setFieldNameProposals(group.fieldNameProposals);
		AppSettings.getInstance().save();
		group.callbacks.applyChanges();
	}
}
