/*
 * Collects a new field's name plus either a type for a blank field, or a node picked from the
 * schema tree with an optional type change. createDialogArea builds the name box, the blank area,
 * the source area and an error label, then fires both radio buttons once to set up the initial
 * state. updateOkButton re-checks the name against existingFields and enables OK by mode; it runs
 * on every name edit and every tree selection. okPressed copies widget state into fieldName,
 * fieldType and selectedField through collectResult, and callers read them with the getters
 * afterwards.
 */
package t3.eldanex.gui.schema.wizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import app.utils.document.DocumentField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.EnumComboBox;
import app.utils.gui.FontKey;
import app.utils.gui.FontSettings;
import app.utils.gui.HintTextBox;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.dialogs.AbstractDialog;

public class AddFieldDialog extends AbstractDialog {
    /**
     * True while the filter box holds any text; the filter listener sets it and then decides from
     * it whether to flag matches.
     */
    boolean filtering = false;

    /**
     * Feeds both combos; in the source combo these entries sit one index later, after "Do not
     * change".
     */
    private final FieldType[] selectableTypes = FieldType.getSelectableTypes();
    private String fieldName = null;
    /**
     * Stays STRING until collectResult runs; the blank combo's choice replaces it, and so does the
     * source combo, with UNKNOWN for "Do not change".
     */
    private FieldType fieldType = FieldType.STRING;
    private FieldNode selectedField = null;
    private Text nameInput = null;
    /**
     * Its children are the tree's top-level rows, and the filter listener changes the flags of its
     * nodes in place.
     */
    private final DocumentField schemaRoot;
    private TreeViewer fieldViewer;
    Tree fieldTree;
    Button sourceButton;
    Button blankButton;
    EnumComboBox blankTypeCombo;
    EnumComboBox sourceTypeCombo;
    /**
     * validateName checks the typed text with contains, so a name is refused only when an equal
     * element is already in this list.
     */
    private final List existingFields;
    private CLabel errorLabel;
    private HintTextBox nameField;

    /**
     * Only stores references; no widgets exist until createDialogArea runs.
     */
    public AddFieldDialog(Shell parentShell, DocumentField schemaRoot, List existingFields) {
        super(parentShell);
        this.schemaRoot = schemaRoot;
        this.existingFields = existingFields;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        // Keeps the area at least 450 by 100 pixels, with a preferred height of 400.
        container.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, true)
                .minimumSize(450, 100)
                .hint(SWT.DEFAULT, 400)
                .build());
        container.setLayout(GridLayoutBuilder.create()
                .columns(1)
                .makeColumnsEqual(false)
                .margins(10, 10)
                .spacing(10, 10)
                .build());

        Label label = new Label(container, 0);
        label.setText("Select field name:");
        nameField = new HintTextBox(container, "Type here the field name");
        nameField.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, false)
                .build());
        // Each text change re-runs both the duplicate check and the OK rules.
        nameField.setTextChangedListener(this::updateOkButton);
        SwtUtils.applyCompactLayout(container);
        nameField.setFocus();

        // The blank area is built before the source area, so its radio comes first; both radios
        // share this container, so SWT makes them mutually exclusive.
        createBlankArea(container);
        createSourceArea(container);

        errorLabel = new CLabel(container, SWT.WRAP);
        errorLabel.setFont(FontSettings.getFont(FontKey.DIALOG_ERROR_MESSAGE_FONT, Display.getDefault()));
        errorLabel.setLayoutData(GridDataBuilder.create()
                .grab(true, false)
                .hint(-1, 15)
                .align(GridData.FILL, GridData.BEGINNING)
                .build());
        errorLabel.setVisible(false);

        // setSelection fires no events, so notifyListeners is needed to run the listeners attached
        // in createBlankArea and createSourceArea for the initial blank-mode state.
        blankButton.setSelection(true);
        blankButton.notifyListeners(SWT.Selection, null);
        sourceButton.setSelection(false);
        sourceButton.notifyListeners(SWT.Selection, null);
        // In JFace the button bar is built after the dialog area, so the OK button may not exist
        // yet; the null check in updateOkButton covers that.
        updateOkButton();

        return container;
    }

    /**
     * Reads the raw text control and has a side effect: it shows or clears the warning in
     * errorLabel. For example, if existingFields holds "age", typing "age" shows the warning and
     * returns false.
     */
    private boolean validateName() {
        String fieldName = nameField.getTextControl().getText();
        if (existingFields.contains(fieldName)) {
            errorLabel.setText(
                    "The field '" + fieldName + "' already exists in the target collection."
            );
            errorLabel.setImage(IconRegistry.getIcon(IconKey.Warning));
            errorLabel.setVisible(true);
            return false;
        } else {
            errorLabel.setText("");
            errorLabel.setVisible(false);
            return true;
        }
    }

    private void createSourceArea(Composite parent) {
        sourceButton = new Button(parent, SWT.RADIO);
        sourceButton.setText("Add new field from reschema source:");
        Composite filterGroup = new Composite(parent, SWT.NONE);
        filterGroup.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, true)
                .build());
        filterGroup.setLayout(GridLayoutBuilder.create()
                .columns(2)
                .padding(10, 0, 0, 0)
                .makeColumnsEqual(false)
                .build());

        HintTextBox filterInput = new HintTextBox(filterGroup,
                "Click here to filter fields", SWT.SEARCH | SWT.ICON_SEARCH);
        filterInput.setToolTipText("Filter fields by name.");
        filterInput.setLayoutData(GridDataBuilder.createSpanned()
                .span(2, 1)
                .grab(true, false)
                .build());
        filterInput.setTextChangedListener(() -> {
            // An empty box turns filtering off, so the traversal below only clears flags and
            // collects no matches.
            filtering = !filterInput.getTextControl().getText().isEmpty();
            String filterText = filterInput.getTextControl().getText();
            // Depth-first walk over the top-level nodes. It clears the flag on every visited node,
            // but it descends only into repeating nodes, so children of other nodes are neither
            // cleared nor matched.
            Stack<FieldNode> stack = new Stack();
            stack.addAll(schemaRoot.getChildren());
            List<FieldNode> unflag = new ArrayList();

            while (!stack.empty()) {
                FieldNode node = stack.pop();
                node.setFlagged(false);
                if (node.isRepeating()) stack.addAll(node.getChildren());
                // The match is a case-sensitive substring test: "add" matches "address" and
                // "home_address" but not "Address".
                if (filtering && node.getName().contains(filterText)) unflag.add(node);
            }

            // Flag each match together with all of its ancestors
            if (filtering) {
                for (FieldNode nd : unflag) {
                    nd.setFlagged(true);
                     FieldNode parent1 = nd.getParent();
                     // Climbs to the top through getParent; an ancestor shared by several matches
                     // is simply flagged again.
                     while (parent1 != null) {
                        parent1.setFlagged(true);
                        parent1 = parent1.getParent();
                    }
                }
            }

            // refresh re-runs the viewer filters over the new flags; expandAll then reveals
            // matches at any depth.
            fieldViewer.refresh();
            fieldViewer.expandAll();
        });

        createFieldTree(filterGroup);
        Label label = new Label(filterGroup, 0);
        label.setText("Change field type:");

        // Index 0 is the "Do not change" sentinel that collectResult compares against. The rest
        // are type descriptions, which collectResult turns back into types with
        // FieldType.fromString.
        ArrayList<String> values = new ArrayList<>();
        values.add("Do not change");
        values.addAll(Arrays.stream(selectableTypes).map(FieldType::getDescription).collect(Collectors.toList()));
        sourceTypeCombo = new EnumComboBox<>(filterGroup, values, Object::toString);
        sourceTypeCombo.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, false)
                .build());
        // The listener receives the filter box as well as the dialog, so the source radio's state
        // changes can reach the filter input.
        sourceButton.addSelectionListener(new ContextItem(this, filterInput));
    }

    /**
     * A single-column tree whose width is managed by TreeColumnLayout. The content provider, the
     * filter and the label provider each get this dialog. Its input is the array of top-level
     * children, so schemaRoot itself never appears as a row.
     */
    private TreeViewer createFieldTree(Composite sourceTypeBox) {
        Composite treeContainer = new Composite(sourceTypeBox, SWT.NONE);
        fieldTree = (Tree) WidgetFactory2.treeFactory.createTree(treeContainer);
        fieldTree.setHeaderVisible(false);
        fieldViewer = new TreeViewer(fieldTree);
        TreeViewerColumn nameColumn = new TreeViewerColumn(fieldViewer, SWT.LEFT);

        nameColumn.setLabelProvider(new FieldLabelProvider(this));
        nameColumn.getColumn().setWidth(100);
        TreeColumnLayout layout = new TreeColumnLayout();
        // Weight 1 lets the only column take all of the width, with 40 pixels as its minimum.
        layout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(1, 40));
        treeContainer.setLayout(layout);
        treeContainer.setLayoutData(GridDataBuilder.create()
                .grab(true, true)
                .span(2, 1)
                .align(GridData.FILL, GridData.FILL)
                .build());
        fieldViewer.setContentProvider(new FieldContentProvider(this));
        fieldViewer.setInput(schemaRoot.getChildren().toArray(new FieldNode[0]));
        fieldViewer.expandAll();
        // Any change to the tree selection re-evaluates the OK button, because source mode needs a
        // selected node.
        fieldViewer.addFilter(new FieldFilter(this));
        fieldViewer.addSelectionChangedListener((e) -> this.updateOkButton());
        fieldViewer.refresh();
        return fieldViewer;
    }

    private void createBlankArea(Composite parent) {
        blankButton = new Button(parent, SWT.RADIO);
        blankButton.setText("Create blank new field:");
        Composite typeGroup = new Composite(parent, SWT.NONE);
        typeGroup.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, false)
                .build());
        typeGroup.setLayout(GridLayoutBuilder.create()
                .columns(2)
                .padding(10, 0, 0, 0)
                .makeColumnsEqual(false)
                .build());

        Label label = new Label(typeGroup, 0);
        label.setText("Select field type:");
        blankTypeCombo = new EnumComboBox<>(typeGroup,
                Arrays.asList(selectableTypes), FieldType::getDescription);
        blankTypeCombo.setLayoutData(GridDataBuilder.create()
                .align(GridData.FILL, GridData.FILL)
                .grab(true, false)
                .build());
        // BlankButtonListener gets this dialog; it fires once from createDialogArea and again
        // whenever the radio changes.
        blankButton.addSelectionListener(new BlankButtonListener(this));
    }

    /**
     * Set only by collectResult; before OK is pressed the getters return null, STRING and null.
     */
    public String getFieldName() {
        return this.fieldName;
    }

    public FieldType getFieldType() {
        return this.fieldType;
    }

    public FieldNode getSelectedField() {
        return this.selectedField;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Add new field");
    }

    /**
     * The dialog closes only when collectResult returns true; as written it always does.
     */
    @Override
    protected void okPressed() {
        if (this.collectResult()) {
            super.okPressed();
        }

    }

    /**
     * Rules: a duplicate name disables OK at once. Otherwise blank mode needs a non-empty name,
     * and source mode needs a non-empty name plus a tree selection. For example, "age" typed in
     * source mode with nothing selected leaves OK disabled.
     */
    final void updateOkButton() {
        Button okButton = this.getButton(IDialogConstants.OK_ID);
        if (!validateName()) {
            okButton.setEnabled(false);
            return;
        }

        if (okButton != null) {
            if (blankButton.getSelection()) {
                okButton.setEnabled(!nameField.getTextOptional().orElse("").isEmpty());
            } else {
                okButton.setEnabled(!fieldViewer.getStructuredSelection().isEmpty()
                        && !nameField.getTextOptional().orElse("").isEmpty());
            }
        }

    }

    /**
     * In blank mode selectedField is cleared. In source mode "Do not change" becomes UNKNOWN, and
     * any other entry is parsed from its description.
     */
    protected boolean collectResult() {
        if (blankButton.getSelection()) {
            this.fieldName = nameField.getTextControl().getText();
            this.fieldType = (FieldType) blankTypeCombo.getSelectedValue();
            this.selectedField = null;
        } else {
            this.fieldName = nameField.getTextControl().getText();
            String typeName = (String) sourceTypeCombo.getSelectedValue();
            if (typeName.equals("Do not change")) {
                this.fieldType = FieldType.UNKNOWN;
            } else {
                this.fieldType = FieldType.fromString(typeName);
            }
            Object selection = fieldViewer.getStructuredSelection().getFirstElement();
            // When the first selected element is not a FieldNode, selectedField keeps its earlier
            // value.
            if (selection instanceof FieldNode) {
                this.selectedField = (FieldNode) selection;
            }
        }
        return true;
    }
}
