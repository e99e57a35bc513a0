package app.searchindex;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.search.index.model.PositionedError;
import app.search.index.model.ValidationField;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Collapsible editor band of repeatable <i>filter field</i> rows. A
 * vector index can declare any number of filter fields; this band lets
 * the user add, fill and remove them.
 */
final class FilterFieldsEditor extends Composite {
    private final Runnable onChange;
    private final Label placeholderLabel;
    private final Composite fieldsContainer;
    private final ToolItem addButton;
    private final List<FilterFieldRow> rows = new ArrayList<>();
    /**
     * Suggestions handed to each new row. Starts as an empty list so addRow never passes null
     * before setFields is first called.
     */
    private List<String> fields = List.of();

    /**
     * Builds the editor band with its "filter fields" header and add button.
     */
    FilterFieldsEditor(Composite parent, Runnable onChange) {
        super(parent, SWT.NONE);
        this.onChange = onChange;
        setLayout(GridLayoutBuilder.create().build());

        CollapsibleSection section = new CollapsibleSection(
                this, SectionKind.FILTER_FIELDS);
        section.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        placeholderLabel = new Label(section.getContent(), SWT.NONE);
        placeholderLabel.setText("No filter fields added (optional)");
        placeholderLabel.setForeground(SearchColors.secondaryTextColor());

        fieldsContainer = new Composite(section.getContent(), SWT.NONE);
        fieldsContainer.setLayout(GridLayoutBuilder.create().columns(3).spacing(10, 8).build());
        fieldsContainer.setLayoutData(GridDataBuilder.create().grab(true, false).build());

        ToolBar bar = (ToolBar) WidgetFactory2.TOOL_BAR.create(section.getActions());
        addButton = new ToolItem(bar, SWT.PUSH);
        addButton.setImage(IconRegistry.get(IconKey.Add));
        addButton.setText("Add filter field");
        // A new row starts blank. The layout is refreshed before onChange runs, so listeners see
        // the placeholder already hidden.
        addButton.addListener(SWT.Selection, e -> {
            addRow("");
            refreshLayout();
            onChange.run();
        });

        // No rows exist yet, so this leaves the placeholder visible and in the layout.
        updatePlaceholder();
    }

    /** Returns the filter field paths entered across all rows. */
    List<String> getFieldNames() {
        return rows.stream().map(FilterFieldRow::getFieldPath).toList();
    }

    /**
     * Replaces the field suggestions offered by every row.
     *
     * @param fields the suggested field paths
     */
    void setFields(List<String> fields) {
        this.fields = fields;
        rows.forEach(row -> row.fillSuggestions(fields));
    }

    /**
     * Shows the message on the row that a filter-path error refers to and
     * clears the message of every other row.
     */
    void showFieldMessage(PositionedError selection, boolean force) {
        // Only FILTER_PATH errors point at a row. For a null selection, any other kind or an index
        // past the last filled row, position stays -1. The loop then never reads selection and
        // clears every row.
        int position = selection != null && selection.getKind() == ValidationField.FILTER_PATH ? findRowIndex(selection.getIndex()) : -1;
        
        for (int index = 0; index < rows.size(); index++) {
            rows.get(index).applyCompletion(index == position ? selection.getMessage() : null, force);
        }
    }

    /**
     * Maps the nth filter-path selection to its row, skipping rows whose
     * name is still blank. Returns -1 when out of range.
     */
    private int findRowIndex(int target) {
        // The error index counts filled rows only. For rows "a", "", "b", target 1 maps to
        // position 2, and target 2 returns -1.
        int nonEmpty = 0;
        
        for (int position = 0; position < rows.size(); position++) {
            if (!rows.get(position).getFieldPath().trim().isEmpty()) {
                if (nonEmpty == target) {
                    return position;
                }
                nonEmpty++;
            }
        }
        
        return -1;
    }

    /**
     * Enables or disables editing of all rows and the add button.
     *
     * @param editable {@code true} to allow editing
     */
    void setFieldsEnabled(boolean editable) {
        // This may be called after the editor is disposed. Touching disposed widgets would throw.
        if (SwtUtils.isDisposed(this))
            return;
        
        rows.forEach(row -> row.setEnabled(editable));
        addButton.setEnabled(editable);
    }

    private void addRow(String text) {
        FilterFieldRow row = new FilterFieldRow(fieldsContainer, text, this::onRowRemoved);
        row.fillSuggestions(fields);
        row.setOnTextChanged(onChange);
        rows.add(row);
    }

    /**
     * Callback from a row's remove action. Order matters: drop and dispose the row, update the
     * placeholder and layout, then notify.
     */
    private void onRowRemoved(FilterFieldRow row) {
        removeRow(row);
        refreshLayout();
        onChange.run();
    }

    private void removeRow(FilterFieldRow row) {
        // Removing the row from the list before disposing it keeps getFieldNames and
        // showFieldMessage off a disposed row.
        rows.remove(row);
        row.dispose();
    }

    private void refreshLayout() {
        updatePlaceholder();
        FormLayouts.refreshScrollParent(this);
    }

    private void updatePlaceholder() {
        placeholderLabel.setVisible(rows.isEmpty());
        // Exclusion frees the hidden label's grid space while rows exist. The indent equals
        // the section icon width.
        placeholderLabel.setLayoutData(GridDataBuilder.create()
                .indent(CollapsibleSection.iconWidth(SectionKind.FILTER_FIELDS), 0)
                .exclude(!rows.isEmpty()).build());
    }
}
