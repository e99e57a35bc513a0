/*
 * Gathers ExportOptionButton rows and keeps a single one selected. Each row registered through
 * addOption gets the shared handler, which deselects every row and then selects the one that
 * fired.
 */
package t3.utils.export.options;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class ExportOptionGroup extends Composite {
  private List options = new ArrayList();
  // keeps exactly one option of the group selected
  private Consumer selectionHandler = (Consumer<ExportOptionButton>) (button) -> {
    for (ExportOptionButton button2 : (List<ExportOptionButton>) options) {
      button2.setSelected(false);
    }

    button.setSelected(true);
  };

  public ExportOptionGroup(Composite parent, int style) {
    super(parent, style);
    this.buildHeader(parent);
  }

  private void buildHeader(Composite parent) {
    // The header composite is created on parent, which makes it a sibling of this group rather
    // than a child of it.
    Composite header = new Composite(parent, SWT.NONE);
    header.setLayout(GridLayoutBuilder.builder().spacing(20, 20).build());
    header.setLayoutData(GridDataBuilder.builder().padding(4, 4).grab(true, false).build());
  }

  void addOption(ExportOptionButton optionButton) {
    this.options.add(optionButton);
    // Every row calls the same handler instance, so a row added later is cleared too when another
    // row is picked.
    optionButton.addSelectionConsumer((Consumer) selectionHandler::accept);
  }
}
