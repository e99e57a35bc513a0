package app.searchindex;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.eldanex.mongodb.ui.autocomplete.ComboAutoComplete;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;

/**
 * One row in the filter-fields section: a label, an editable {@link Combo}
 * for the field path and a toolbar item that removes the row.
 */
final class FilterFieldRow
{
  private final Label pathLabel;
  private final Combo pathCombo;
  private final ToolBar toolBar;
  private final ToolItem removeItem;
  private final ErrorHighlighter fieldCompleter;

  /**
   * onRemove receives this row when its remove item is selected. The row does not dispose itself,
   * so whoever handles onRemove decides when to call dispose.
   */
  FilterFieldRow(Composite parent, String fieldPath, Consumer<FilterFieldRow> onRemove)
  {
    pathLabel = new Label(parent, SWT.NONE);
    pathLabel.setText("Field path");
    pathLabel.setLayoutData(FormLayouts.createLabelGridData(SWT.CENTER));

    pathCombo = new Combo(parent, SWT.DROP_DOWN);
    pathCombo.setToolTipText("Type full path or select from list");
    pathCombo.setText(fieldPath);
    pathCombo.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());

    // Attached to the combo so that applyCompletion can later show a message on it.
    fieldCompleter = ErrorHighlighter.attach(pathCombo);

    // The delete button at the end of the row.
    toolBar = (ToolBar)WidgetFactory2.TOOL_BAR.create(parent);
    removeItem = new ToolItem(toolBar, SWT.PUSH);
    removeItem.setImage(IconRegistry.getImage(IconKey.Delete));
    removeItem.setToolTipText("Remove this filter field");
    removeItem.addListener(SWT.Selection, e -> onRemove.accept(this));
  }

  /**
   * Each call adds another Modify listener and keeps the earlier ones, so two calls run both
   * actions on every edit.
   */
  void setOnTextChanged(Runnable action)
  {
    pathCombo.addListener(SWT.Modify, e -> action.run());
  }

  String getFieldPath()
  {
    return pathCombo.getText();
  }

  /**
   * The items must be Strings. Other elements fail in the add cast or in toArray into String[].
   */
  void fillSuggestions(List items)
  {

    // Populate at most once, only when the list is non-empty and the combo not already filled.
    if (!items.isEmpty() && (pathCombo.getItemCount() <= 0))
    {
      items.forEach((Consumer<String>)pathCombo::add);
      // The completer gets a String[] array built from the items at this call.
      new ComboAutoComplete(pathCombo, (String[])items.toArray(new String[0]));
    }
  }

  void applyCompletion(String error, boolean highlightOnly)
  {
    fieldCompleter.setMessage(error, highlightOnly);
  }

  /**
   * Toggles interactability of the row. The label stays enabled.
   */
  void setEnabled(boolean enabled)
  {
    pathCombo.setEnabled(enabled);
    removeItem.setEnabled(enabled);
  }

  /**
   * Disposing the toolbar also disposes removeItem.
   */
  void dispose()
  {
    pathLabel.dispose();
    toolBar.dispose();
    pathCombo.dispose();
  }
}
