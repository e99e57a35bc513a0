/*
 * Builds the form's labelled input controls and wires every control it creates to one shared
 * change callback, so the editor reacts to any edit in a single place. A labelled variant adds a
 * fixed-width label first and then the input, so the pair fills one row of a two-column grid. Each
 * input grabs the spare horizontal space.
 */
package app.searchindex;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.utils.swt.GridDataBuilder;

final class FormFieldFactory
{
  /**
   * Runs on each user edit of any control from this factory: on Modify for text fields and
   * editable combos, on Selection for read-only combos.
   */
  private final Runnable onChange;

  FormFieldFactory(Runnable onChange)
  {
    this.onChange = onChange;
  }

  Text labeledText(Composite parent, String labelText, int style)
  {
    addLabel(parent, labelText, SWT.CENTER);
    return createText(parent, style);
  }

  Text createText(Composite parent, int style)
  {
    Text input = new Text(parent, style);
    input.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    input.addListener(SWT.Modify, e -> onChange.run());
    return input;
  }

  Combo labeledComboIndex(Composite parent, String labelText, List items, int itemIndex)
  {
    addLabel(parent, labelText, SWT.CENTER);
    Combo dropdown = new Combo(parent, SWT.READ_ONLY);
    dropdown.setItems((String[])items.toArray(new String[0]));
    // A programmatic select sends no Selection event, so the initial index does not call onChange;
    // an out-of-range index is ignored by SWT.
    dropdown.select(itemIndex);
    dropdown.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    dropdown.addListener(SWT.Selection, e -> onChange.run());
    return dropdown;
  }

  Combo labeledComboText(Composite parent, String labelText, List items, String text)
  {
    addLabel(parent, labelText, SWT.CENTER);
    return createCombo(parent, items, text);
  }

  Combo createCombo(Composite parent, List items, String text)
  {
    Combo editableCombo = new Combo(parent, SWT.DROP_DOWN);
    editableCombo.setItems((String[])items.toArray(new String[0]));
    editableCombo.setText(text);
    editableCombo.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    // The listener is added after setText, so setting the initial text does not trigger onChange.
    editableCombo.addListener(SWT.Modify, e -> onChange.run());
    return editableCombo;
  }

  void addLabel(Composite parent, String labelText, int alignment)
  {
    Label label = new Label(parent, SWT.NONE);
    label.setText(labelText);
    label.setLayoutData(FormLayouts.createLabelGridData(alignment));
  }
}
