/*
 * Filler composite added to a QueryGroup; it spans two of the group's grid columns, stretches
 * horizontally, and lays out its own children in a four-column grid with zero standard margins.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;

public class ParentSpacer extends Composite {

  public ParentSpacer(QueryGroup parentView) {
    super(parentView, 0);
    setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).create());

    setLayout(GridLayoutBuilder.builder().numColumns(parentView.isRoot() ? 4 : 4).equalWidth(false)
        .margins(0, 0).spacing(5, -1).extendedMargins(0, 5, 0, 0).create());
  }
}
