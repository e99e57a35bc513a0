/*
 * Builds a two-pane dialog in which fields offered by a DocumentField appear in a left tree, and
 * the user assembles an ordered list of chosen fields on the right. The left tree's buttons and
 * key bindings copy FieldNode items into the shared selectedFields list. A text box adds typed
 * names as FieldNodes of unknown type. The right pane's buttons and keys remove entries or move
 * one up or down. Each editing action changes selectedFields and then sets that same list as the
 * chosen viewer's input, so the list is the one source of truth; setChosenFields seeds it from
 * names, and getChosenFields hands it back.
 */
package t3.utils.gui.dialogs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.docsview.FieldTreeContentProvider;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.LayoutUtils;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.WidgetFactory2;

public class FieldChooserDialog extends AbstractDialog {

	/**
	 * The source may be null; refreshViewers then gives the discovered viewer a null input instead
	 * of calling into it.
	 */
	public FieldChooserDialog(Shell parentShell, DocumentField source) {
		super(parentShell);

		setDialogTitle("Choose Fields");
		fieldSource = source;
	}
	
	/**
	 * Holds FieldNode objects in display order and is the very object used as the chosen viewer's
	 * input. Nothing checks for duplicates, so adding the same node twice lists it twice.
	 */
	protected List selectedFields = new ArrayList();
	protected DocumentField fieldSource;	
	protected Text manualFieldText;
	protected Label discoveredLabel;

	@Override
	protected Control createDialogArea(Composite parent) {

		// GridLayout places children in creation order, so the calls below fill the two-column
		// grid row by row: the two header labels, then the discovered and chosen panes side by
		// side, then the manual-entry row.
		Composite comp = (Composite) super.createDialogArea(parent);
		
		comp.setLayoutData(GridDataBuilder
											.fillDefaults()
											.align(4, 4)
											.hint(600, 300)
											.grab(true, true)
											.create());

		comp.setLayout(GridLayoutBuilder
										.fillDefaults()
										.numColumns(2)
										.spacing(10, 10)
										.create());

		createHeaderLabels(comp);
		createDiscoveredPane(comp);
		createChosenPane(comp);
		createManualEntry(comp);		
		return comp;
	}
	
	protected void createHeaderLabels(Composite parent) {
		
		// The two labels are the first children of the two-column grid, so each sits above the
		// pane created in the same column.
		discoveredLabel = new Label(parent, SWT.NONE);
		discoveredLabel.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, SWT.CENTER)
																.grab(false, false)
																.create());
		discoveredLabel.setText("Discovered Fields:");

		Label lbl = new Label(parent, SWT.NONE);		
		lbl.setText("Chosen Fields:");
	}
	
	protected Tree discoveredTree = null;
	protected TreeViewer discoveredViewer = null;
	
	/**
	 * Builds a left column holding the tree and a right column holding the add buttons. The tree
	 * gets its own paneForTree because a JFace TreeColumnLayout must be set on a composite whose
	 * only child is the tree.
	 */
	protected Composite createDiscoveredPane(Composite parent) {
		
		Composite discoveredPane = new Composite(parent,SWT.NONE);
		discoveredPane.setLayoutData(GridDataBuilder
																	.fillDefaults()
																	.align(4, 4)
																	.grab(true, true)
																	.create());

		discoveredPane.setLayout(LayoutUtils.gridLayout(2));
		
		Composite paneForTree = new Composite(discoveredPane, SWT.NONE);
		paneForTree.setLayoutData(GridDataBuilder
																	.fillDefaults()
																	.align(4, 4)
																	.grab(true, true)
																	.create());

		discoveredTree = (Tree) WidgetFactory2.TREE.create(paneForTree);
		
		TreeColumn treeColumn = new TreeColumn(discoveredTree, SWT.NONE);
		treeColumn.setText("Fields");
		
		TreeColumnLayout tableColumnLayout = new TreeColumnLayout();
		// With a single weighted column, that column takes the whole width of paneForTree,
		// whatever the weight value.
		tableColumnLayout.setColumnData(treeColumn, new ColumnWeightData(20));
		
		paneForTree.setLayout(tableColumnLayout);
		discoveredViewer = new TreeViewer(discoveredTree);		
		TreeViewerColumn leftCol = new TreeViewerColumn(discoveredViewer, treeColumn);
		
		FieldTreeContentProvider prov = new FieldTreeContentProvider();
		prov.setShowChildren(true);
		discoveredViewer.setContentProvider(prov);
		leftCol.setLabelProvider(new FieldLabelProvider(this));
		
		ShortcutTable shortcutTable = new ShortcutTable();

		// A key matched by ShortcutUtils.plainKeyMatcher copies the current selection to the
		// chosen list, the same as the " > " button path through addSelectedDiscovered.
		shortcutTable.newBinding(ShortcutUtils.plainKeyMatcher())
				.perform(this::addSelectedDiscovered);

		shortcutTable.bindAction(ShortcutAction.GENERAL_SELECT_ALL)
				.perform(discoveredTree::selectAll);

		KeyListeners.attachTo(discoveredTree, shortcutTable);

		discoveredTree.addMouseListener(new DiscoveredTreeMouseListener(this));
		// Gives the discovered tree initial focus so its key bindings respond without a click
		// first.
		discoveredTree.setFocus();

		Composite buttonComp = new Composite(discoveredPane, SWT.NONE);
		buttonComp.setLayoutData(
				GridDataBuilder
						.fillDefaults()
						.align(4, SWT.CENTER)
						.grab(false, true)
						.create());

		buttonComp.setLayout(LayoutUtils.gridLayout(1));
		
		Button addSelected = new Button(buttonComp, SWT.PUSH);
		addSelected.setText(" > ");
		
		addSelected.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, SWT.BOTTOM)
																.grab(false, false)
																.create());

		addSelected.addSelectionListener(new AddSelectedAction(this));
		
		Button addAll = new Button(buttonComp, SWT.PUSH);
		addAll.setText(">>");
		
		addAll.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, SWT.TOP)
																.grab(false, false)
																.create());

		addAll.addSelectionListener(new AddAllAction(this, buttonComp, addAll));
		
		return discoveredPane;
	}

	protected Tree chosenTree;
	protected TreeViewer chosenViewer;

	/**
	 * The tree composite spans three rows of a two-column grid, so the up, remove and down buttons
	 * stack in the second column beside it. Up and down both grab vertical space, with up aligned
	 * to the bottom of its cell and down to the top, so the spare height goes above up and below
	 * down and the trio stays centered around remove.
	 */
	protected Composite createChosenPane(Composite parent) {
		
		Composite chosenPane = new Composite(parent,SWT.NONE);
		chosenPane.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, 4)
																.grab(true, true)
																.create());

		chosenPane.setLayout(GridLayoutBuilder.fillDefaults().numColumns(2).create());

		/* Tree */
		
		Composite paneForTree = new Composite(chosenPane, SWT.NONE);
		
		paneForTree.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, 4)
																.span(1, 3)
																.grab(true, true)
																.create());

		chosenTree = (Tree) WidgetFactory2.TREE.create(paneForTree);
		
		ShortcutTable shortcutTable = new ShortcutTable();
		
		// Both bindings act on chosenTree only, so they fire only while the chosen list has focus.
		shortcutTable.bindAction(ShortcutAction.GENERAL_REMOVE_ITEM)
				.perform(this::removeSelectedChosen);

		shortcutTable.bindAction(ShortcutAction.GENERAL_SELECT_ALL)
				.perform(chosenTree::selectAll);

		KeyListeners.attachTo(chosenTree, shortcutTable);

		TreeColumn treeColumn = new TreeColumn(chosenTree, SWT.NONE);
		treeColumn.setText("Field");
						
		TreeColumnLayout tableColumnLayout = new TreeColumnLayout();		
		tableColumnLayout.setColumnData(treeColumn, new ColumnWeightData(20));		
		paneForTree.setLayout(tableColumnLayout);

		chosenViewer = new TreeViewer(chosenTree);		
		new TreeViewerColumn(chosenViewer, treeColumn);
		chosenViewer.setLabelProvider(new ChosenLabelProvider(this));
		chosenViewer.setContentProvider(new ChosenContentProvider(this));
		

		/* Buttons */		
		Button compUp = new Button(chosenPane, SWT.PUSH);		
		compUp.setText("\u2191");
		compUp.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, SWT.BOTTOM)
																.grab(false, true)
																.create());

		compUp.addSelectionListener(new MoveUpAction(this));
		
		Button remove = new Button(chosenPane, SWT.PUSH);
		remove.setText(" \u2715 ");
		
		remove.setLayoutData(GridDataBuilder
																.fillDefaults()
																.align(4, SWT.CENTER)
																.grab(false, false)
																.create());

		remove.addSelectionListener(new RemoveChosenAction(this));
		
		Button compDown = new Button(chosenPane, SWT.PUSH);
		compDown.setText("\u2193");
		
		compDown.setLayoutData(GridDataBuilder
				.fillDefaults()
				.align(4, SWT.TOP)
				.grab(false, true)
				.create());

		compDown.addSelectionListener(new MoveDownAction(this));
		return paneForTree;
	}
	
	private void createManualEntry(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayoutData(GridDataBuilder
																	.fillDefaults()
																	.align(4, SWT.FILL)
																	.span(3, 1)
																	.grab(true, false)
																	.create());

		// Three columns hold the label, text box and Add button on one row; the top margin of 16
		// separates this row from the panes above.
		comp.setLayout(GridLayoutBuilder
																	.fillDefaults()
																	.numColumns(3)
																	.extendedMargins(0, 0, 16, 0)
																	.spacing(0, 0)
																	.create());

		Label lbl = new Label(comp, SWT.NONE);
		lbl.setText("Add a field manually: ");

		manualFieldText = (Text) WidgetFactory2.TEXT.create(comp);
		manualFieldText.setLayoutData(GridDataBuilder
																					.fillDefaults()
																					.align(4, 16777216)
																					.grab(true, false)
																					.create());

		ShortcutTable shortcutTable = new ShortcutTable();

		// The matched key adds the typed name and then clears the box, so several names can be
		// entered in a row. Whitespace-only text is simply cleared, because addManualField ignores
		// it.
		shortcutTable.newBinding(ShortcutUtils.plainKeyMatcher())
				.perform(() -> {
					addManualField();
					manualFieldText.setText("");
				});

		manualFieldText.addKeyListener(KeyListeners.createKeyListener(shortcutTable));

		Button addBtn = new Button(comp, SWT.PUSH);
		addBtn.setText("Add");
		addBtn.addSelectionListener(new AddManualAction(this));
	}

	@Override
	protected void refreshViewers() {

		// The discovered tree shows the source's root fields, while the chosen tree shows the live
		// selectedFields list; refresh(true) also updates labels of existing items.
		discoveredViewer.setInput(fieldSource == null ? null : fieldSource.getRootFields());
		chosenViewer.setInput(selectedFields);

		chosenViewer.refresh(true);
		discoveredViewer.refresh(true);
	}
	
	final void addManualField() {

		// The emptiness test trims, but the stored name does not, so typing "  age " adds a node
		// named "  age ".
		if (manualFieldText.getText().trim().isEmpty()) {
			return;
		}

		FieldNode manualNode = new FieldNode(manualFieldText.getText(), FieldType.UNKNOWN);

		selectedFields.add(manualNode);
		chosenViewer.setInput(selectedFields);
		// Selects the new node and reveals it, so a long list scrolls to show it.
		chosenViewer.setSelection(new StructuredSelection(manualNode), true);
	}

	final void addSelectedDiscovered() {

		TreeItem[] selected = discoveredTree.getSelection();

		if (selected == null || selected.length == 0) {
			return;
		}

		// Items are appended in tree selection order, and any item whose data is not a FieldNode
		// is skipped. If both a parent and its child are selected, both are added.
		for (TreeItem item : selected) {
			if (item.getData() instanceof FieldNode) {
				selectedFields.add(((FieldNode) item.getData()));
			}
		}
		
		chosenViewer.setInput(selectedFields);
		chosenViewer.refresh(true);
	}
	
	final void addFieldsFromSource(boolean recursive) {
		
		// Needs a non-null fieldSource, which is dereferenced directly; the returned fields are
		// appended in the order given.
		List<FieldNode> list = fieldSource.getFields(recursive);
		
		for(FieldNode field : list) {
			selectedFields.add(field);
		}
		
		chosenViewer.setInput(selectedFields);
	}
	
	final void addAllFields() {
		// Appends every field from getAllFields after the current entries, with the same non-null
		// fieldSource requirement as addFieldsFromSource.
		List<FieldNode> list = fieldSource.getAllFields();
		
		for(FieldNode field : list) {
			selectedFields.add(field);
		}
		
		chosenViewer.setInput(selectedFields);				
	}

	final void removeSelectedChosen() {
		TreeItem[] items = chosenTree.getSelection();
		
		// List.remove(Object) drops only the first equal element per selected item. An empty
		// selection leaves the list unchanged, though the viewer input is still reset.
		for(TreeItem item : items) {
			selectedFields.remove(item.getData());
		}
		
		chosenViewer.setInput(selectedFields);
	}
	
	/**
	 * Looks only at the first selected item and matches by identity (==), not equals, so it finds
	 * that exact node object. It returns -1 when nothing is selected or the node is not in the
	 * list; if the same object appears twice, the first position wins.
	 */
	private int indexOfSelectedChosen() {
		TreeItem[] items = chosenTree.getSelection();
		
		if (items == null || items.length == 0) {
			return -1;
		}
		
		FieldNode node = (FieldNode) items[0].getData();
		
		for(int t = 0; t < selectedFields.size(); ++t) {
			if ((FieldNode)selectedFields.get(t) == node) {
				return t;
			}
		}
		
		return -1;
	}
	
	/**
	 * Removes the node and reinserts it one slot earlier. For example, [a, b, c] with b selected
	 * at index 1 becomes [a, c] and then [b, a, c]. Index 0 is left alone.
	 */
	final void moveChosenUp() {
		int index = indexOfSelectedChosen();
		
		if (index < 0) {
			return;
		}
		
		if (index == 0) {
			return;
		}
		FieldNode node = (FieldNode) selectedFields.get(index);
		selectedFields.remove(index);
		selectedFields.add(index-1, node);
		
		chosenViewer.setInput(selectedFields);
	}
	
	/**
	 * Mirror of moveChosenUp: [a, b, c] with b selected becomes [a, c] and then [a, c, b]. The
	 * last index is left alone.
	 */
	final void moveChosenDown() {
		int index = indexOfSelectedChosen();
		
		if (index < 0) {
			return;
		}
		
		if (index == selectedFields.size()-1) {
			return;
		}
		FieldNode node = (FieldNode) selectedFields.get(index);
		selectedFields.remove(index);
		selectedFields.add(index+1, node);
		
		chosenViewer.setInput(selectedFields);
	}
	
	/*
	 * getter/setters 
	 */

	public void setChosenFields(List initialChosen) {
		// Clearing keeps the same list object, so the chosen viewer's input stays valid. Each
		// element must be a String or the cast fails, and each becomes a FieldNode of unknown
		// type. The viewer is not reset here; the new contents appear once its input is set again,
		// as refreshViewers does.
		selectedFields.clear();
		
		Iterator itr = initialChosen.iterator();
		
		while(itr.hasNext()) {
			String fieldName = (String) itr.next();
			
			FieldNode node = new FieldNode(fieldName, FieldType.UNKNOWN);
			
			selectedFields.add(node);
		}
		
	}
	
	public void setFieldSource(DocumentField source) {
		
		this.fieldSource = source;
		
		// Before the dialog area exists, the source is only stored; once the tree is live and not
		// disposed, its root fields are pushed into the discovered viewer at once.
		if (discoveredTree != null && !discoveredTree.isDisposed()) {	
			discoveredViewer.setInput(source.getRootFields());
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		
		// Only OK and Cancel are offered, with OK as the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Returns the live list of FieldNode objects rather than names, so later edits are visible
	 * through it.
	 */
	public List getChosenFields() {
		return selectedFields;
	}
}
