/*
 * Drop handler for the text index field-weights table that lets the user reorder rows by dragging
 * one row onto another. drop records the target FieldNode and the drop location before handing
 * over to ViewerDropAdapter.drop, which checks validateDrop and then calls performDrop with the
 * dragged data. performDrop accepts only a string made of the shuffle prefix followed by the
 * source row's index. It finds the source and target rows by field name, moves the source before
 * or after the target, feeds the new order back to the viewer and writes it into the index
 * definition.
 */
package eldanex.gui.indexoptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.TableItem;

import app.utils.ListUtils;
import app.utils.document.FieldNode;

class FieldDropAdapter extends ViewerDropAdapter {
	/**
	 * Assigned only when the drop target is a FieldNode and never cleared, so a drop on some other
	 * target leaves the previous row in place.
	 */
	private FieldNode droppedTarget=null;
	final IndexEditorModel model;
	final TextIndexOptions documentsPanel;
	/**
	 * Stays -1 until the first drop onto a FieldNode.
	 */
	private int dropLocation=-1;
		
	FieldDropAdapter(TextIndexOptions documentsPanel, Viewer viewer, IndexEditorModel model) {
		super(viewer);
		this.documentsPanel=documentsPanel;
		this.model=model;
	}

	/**
	 * The target and location are captured here because performDrop receives only the data, not
	 * the event.
	 */
	public void drop(DropTargetEvent event) {
       Object target = determineTarget(event);
       if(target instanceof FieldNode) {       	
       	FieldNode node=(FieldNode)target;
	       int loc = determineLocation(event);
	       dropLocation=loc;
	       droppedTarget=node;
       }
	    super.drop(event);
	}

	@Override public boolean performDrop(Object data) {
		if (null==droppedTarget) return false;
		if (data instanceof String == false) return false;
		
		String dataAsString=(String) data;
		if (dropLocation==ViewerDropAdapter.LOCATION_NONE) return false;
		// The suffix after the prefix is the dragged row's index: the prefix followed by "2" means
		// table row 2. Any other string is refused.
		if (dataAsString.startsWith("$3T_shuffle$")) {
			int indexOfIndex=-1;
			try {
				// A suffix that is not a whole number makes the drop fail with no change.
				indexOfIndex=Integer.parseInt(dataAsString.substring("$3T_shuffle$".length()));
			} catch (NumberFormatException e) {
				return false;
			}
			// The list is rebuilt from the rows' data in their current display order, so the move
			// works on what the user sees.
			List<FieldNode> list=new ArrayList<>();		
			for (TableItem item:documentsPanel.fieldWeightsTable.getItems()) {
				list.add((FieldNode) item.getData());
			}
			
			TableItem tableItem=documentsPanel.fieldWeightsTable.getItem(indexOfIndex);
			
			// The source is matched by the text in column 0 against field names; with duplicate
			// names the first match is used.
			Optional<FieldNode> opt=list.stream().filter(field->tableItem.getText(0).equals(field.getName())).findFirst();
			FieldNode from=null;
			if (opt.isPresent()) from=opt.get(); else return false;
			
			Optional<FieldNode> opt2=list.stream().filter(field->droppedTarget.getName().equals(field.getName())).findFirst();
			FieldNode to=null;
			if (opt2.isPresent()) to=opt2.get(); else return false;
			
			if (from==null || to==null) return false;
			
			// A drop directly on a row is treated like a drop after it.
			if (dropLocation==ViewerDropAdapter.LOCATION_AFTER || dropLocation==ViewerDropAdapter.LOCATION_ON) {
				ListUtils.moveAfter(list, from, to);
			} else if (dropLocation==ViewerDropAdapter.LOCATION_BEFORE) {
				ListUtils.moveBefore(list, from, to);
			}
			
			documentsPanel.fieldWeightsViewer.setInput(list);
			documentsPanel.fieldWeightsViewer.refresh();
			// The new order is written to the definition before the forced change event, so
			// listeners see the reordered weights.
			documentsPanel.writeTo(model.getDefinitionModel());
			model.fireIndexInfoChangedForced();		
			return true;
		} //End if shuffle event
		return false;
	}

	/**
	 * Any non-null target passes here; the payload is checked only in performDrop.
	 */
	@Override public boolean validateDrop(Object target, int op, TransferData type) {
		return null!=target;
	}
	
}
