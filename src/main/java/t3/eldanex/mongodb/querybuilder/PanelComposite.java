/*
 * A single-column composite that stretches horizontally across four columns of the parent's grid
 * and lays out its children with no margins or spacing.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class PanelComposite extends Composite {
  public PanelComposite(Composite parent) {
    super(parent, 0);
    setLayoutData(GridDataBuilder.builder().grab(true, false).span(4, 1).align(SWT.FILL, SWT.CENTER).create());

    setLayout(GridLayoutBuilder.builder().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0)
        .extendedMargins(0, 0, 0, 0).create());
  }
}
