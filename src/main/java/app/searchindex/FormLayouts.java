/*
 * Provides the sizing and container helpers shared by the editor panels: fixed-width labels, a
 * label row with a required marker, a two-column full-width panel and a vertically scrolling
 * container. The scrolled container keeps its minimum height matched to its content on every
 * resize. refreshScrollParent lets any nested control ask for that recalculation after it adds or
 * removes children.
 */
package app.searchindex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Layout helpers for the search-index editor panels — spacing, label sizing,
 * the required-field label marker and the scrolled/full-width form containers.
 */
final class FormLayouts
{
  /** Horizontal spacing between the columns of a full-width panel. */
  static final int defaultSpacing = 10;
  private static final int verticalSpacing = 8;

  /** Width hint of a form label. */
  private static final int labelWidth = 120;

  private FormLayouts()
  {
  }

  /**
   * The 120-pixel width hint lines up the input column across rows; align sets only the vertical
   * alignment of the label in its cell.
   */
  static GridData createLabelGridData(int align)
  {
    return GridDataBuilder.swtDefaults()
      .align(SWT.BEGINNING, align)
      .hint(labelWidth, SWT.DEFAULT)
      .create();
  }

  /**
   * The caller sets the returned row's layout data; the asterisk sits 2 pixels right of the text,
   * in the error color.
   */
  static Composite createRequiredLabelRow(Composite parent, String labelText)
  {
    Composite row = new Composite(parent, SWT.NONE);
    row.setLayout(GridLayoutBuilder.fillDefaults()
      .numColumns(2)
      .spacing(2, 0)
      .create());

    Label textLabel = new Label(row, SWT.NONE);
    textLabel.setText(labelText);

    Label requiredMarker = new Label(row, SWT.NONE);
    requiredMarker.setText("*");
    requiredMarker.setForeground(SearchColors.errorColor());
    return row;
  }

  static Composite createFullWidthPanel(Composite parent)
  {
    Composite panel = new Composite(parent, SWT.NONE);
    panel.setLayout(GridLayoutBuilder.fillDefaults()
      .numColumns(2)
      .spacing(defaultSpacing, verticalSpacing)
      .create());
    panel.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).create());
    return panel;
  }

  static ScrolledComposite createScrolledPanel(Composite parent)
  {
    // Only a vertical scrollbar is created; because horizontal expansion is on, the content always
    // takes the viewport width.
    ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL);
    scrolledComposite.setExpandHorizontal(true);
    scrolledComposite.setExpandVertical(true);
    // A resize changes the width the content wraps to, so its height must be measured again.
    scrolledComposite.addListener(SWT.Resize, e -> refreshScrollParent(scrolledComposite));
    return scrolledComposite;
  }

  static void refreshScrollParent(Control control)
  {
    Control current = control;
    // Walks up from the control to the nearest enclosing ScrolledComposite; with none, the loop
    // ends at null and nothing is updated.
    while ((current != null) && !(current instanceof ScrolledComposite))
    {
      current = current.getParent();
    }

    if (current instanceof ScrolledComposite
      && !SwtUtils.isDisposed(current))
    {
      updateMinHeight((ScrolledComposite)current);
    }
  }

  private static void updateMinHeight(ScrolledComposite scrolledComposite)
  {
    Control content = scrolledComposite.getContent();
    if (SwtUtils.isDisposed(content))
    {
      return;
    }

    // The whole subtree is laid out first, so the measured size includes children added or removed
    // since the last pass.
    scrolledComposite.layout(true, true);
    int contentWidth = scrolledComposite.getClientArea().width;
    // Height is measured at the viewport width, so wrapped content is counted as shown: content
    // 900 pixels tall at width 400, in a 600-pixel viewport, gives 300 pixels of scrolling.
    scrolledComposite.setMinHeight(content.computeSize(contentWidth, SWT.DEFAULT, true).y);
  }
}
