package t3.eldanex.mongodb.querybuilder;

import java.util.function.Consumer;

import app.utils.DropTargetHandler;

import org.eclipse.swt.dnd.DropTargetEvent;

import t3.utils.swt.SwtUtils;

/* package */ class GroupDropHandler extends DropTargetHandler
{
	final QueryGroup group;

	GroupDropHandler(QueryGroup group, Consumer handler)
	{
		super(handler);
		this.group = group;
	}

	public void dragEnter(DropTargetEvent event)
	{
		// No members: only refresh
		if (group.members.isEmpty())
		{
			group.redrawAll();
			return;
		}

		// If we're above the first item, use the first item
		if (((ConfigTreeView)group.members.get(0)).toDisplay(0, 0).y > event.y)
		{
			group.hoverItem = (ConfigTreeView)group.members.get(0);
			group.dropCandidate = group.hoverItem;
			// Marks the group area as pending so dragLeave only resets state this method set.
			group.pendingItems.add(group.groupArea);
			group.redrawAll();
		}

		// Otherwise reuse the previous drop candidate while it is not disposed
		else if (!SwtUtils.isDisposed(group.dropCandidate))
		{
			group.hoverItem = group.dropCandidate;
			group.pendingItems.add(group.groupArea);
			group.redrawAll();
		}
	}

	public void dragLeave(DropTargetEvent event)
	{
		// Does nothing unless dragEnter marked the group area. The hovered item is kept as the
		// next drop candidate.
		if (!group.consumePending(group.groupArea))
			return;

		group.dropCandidate = group.hoverItem;
		group.hoverItem = null;
		group.redrawAll();
	}
}
