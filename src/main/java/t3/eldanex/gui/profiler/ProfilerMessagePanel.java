/*
 * Builds a three-column message strip: an icon, wrapping styled text and a toolbar holding the
 * query profiler info item. It sits over a rounded background painted in the colors of the current
 * MessageSeverity. setAppearance swaps the severity and repaints. show and hide toggle visibility
 * together with the GridData exclude flag, so the parent layout gives or reclaims the space.
 */
package t3.eldanex.gui.profiler;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;

import t3.eldanex.gui.profiler.model.ProfilerMessages;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme2;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.StyledMessageText;
import t3.utils.swt.SwtUtils;

/**
 * Message display on the Profiler results tab, with an icon, a text and a
 * toolbar, whose colors follow the given severity.
 */
public class ProfilerMessagePanel extends Composite {

  private MessageSeverity model;
  private Label iconLabel;
  private StyledMessageText messageText;
  private ToolBar toolBar;

  public ProfilerMessagePanel(Composite parent, MessageSeverity model) {
    super(parent, SWT.NONE);
    this.model = model;
    buildLayout();
  }

  public void buildLayout() {
    // Define layout.
    this.setLayout(GridLayoutBuilder.create()
        .margins(5, 0)
        .numColumns(3)
        .spacing(5, 3)
        .build());
    this.setLayoutData(GridDataBuilder.create()
        .align(SWT.FILL, SWT.CENTER)
        .grab(true, true)
        .build());

    // Draw rectangle with rounded corners as background.
    this.addPaintListener(event -> {
      // Size and model are read at each paint, so resizes and setAppearance changes show on the
      // next redraw.
      Point size = this.getSize();
      event.gc.setLineStyle(SWT.LINE_SOLID);
      event.gc.setForeground(model.getForegroundColor());
      event.gc.setBackground(model.getBackgroundColor());
      event.gc.fillRoundRectangle(0, 0, size.x, size.y, 5, 5);
      // The outline uses the size minus 1 because a drawn rectangle covers one pixel beyond its
      // width and height, which would otherwise clip the right and bottom edges.
      event.gc.drawRoundRectangle(0, 0, size.x - 1, size.y - 1, 5, 5);
    });

    // Icon column.
    iconLabel = new Label(this, SWT.NONE);
    iconLabel.setLayoutData(GridDataBuilder.create()
        .align(SWT.FILL, SWT.FILL)
        .grab(false, false)
        .build());
    iconLabel.setImage(IconRegistry.imageFor(model.getIcon()));
    iconLabel.setBackground(model.getBackgroundColor());

    // Message text.
    messageText = new StyledMessageText(this, SWT.WRAP);
    messageText.setLayoutData(GridDataBuilder.create()
        .align(SWT.FILL, SWT.CENTER)
        .grab(false, true)
        .build());
    messageText.setForeground(model.getTextColor());
    messageText.setBackground(model.getBackgroundColor());
    if (Theme2.instance.isDarkMode()) {
      // In dark mode the composite's own background is black; the rounded fill covers it except
      // where the corners are cut.
      this.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
    }
    // The text starts empty; setMessage supplies the styled content.
    messageText.setText("");

    // Toolbar with the info message item.
    toolBar = new ToolBar(this, SWT.NONE);
    toolBar.setLayout(GridLayoutBuilder.create().build());
    toolBar.setLayoutData(GridDataBuilder.create()
        .align(SWT.BEGINNING, SWT.CENTER).grab(true, true)
        .build());

    SwtUtils.addMessageItem(toolBar,
        ProfilerMessages.QUERY_PROFILER_INFO_MESSAGE.getMessage(),
        200);
  }

  public void setMessage(StyledString styledText) {
    messageText.setStyledText(styledText);
  }

  public void setAppearance(MessageSeverity model) {
    this.model = model;
    refreshAppearance();
    layout(true, true);
    redraw();
  }

  /**
   * Re-applies the model to the icon, text and toolbar; the paint listener repaints the rounded
   * background on redraw.
   */
  private void refreshAppearance() {
    iconLabel.setImage(IconRegistry.imageFor(model.getIcon()));
    iconLabel.setBackground(model.getBackgroundColor());
    messageText.setForeground(model.getTextColor());
    messageText.setBackground(model.getBackgroundColor());
    toolBar.setBackground(model.getBackgroundColor());
  }

  public void show() {
    // isVisible also reports false while an ancestor is hidden, so show still runs in that case.
    if (SwtUtils.isDisposed(this) || this.isVisible()) {
      return;
    }
    this.setVisible(true);
    this.getParent().update();
    // The cast relies on the layout data being the GridData set in buildLayout; clearing exclude
    // lets the parent's grid layout give this panel a cell again.
    GridData data = (GridData) this.getLayoutData();
    data.exclude = false;
    this.getParent().layout(true, true);
  }

  public void hide() {
    if (SwtUtils.isDisposed(this) || !this.isVisible()) {
      return;
    }
    this.setVisible(false);
    GridData data = (GridData) this.getLayoutData();
    // Excluding the panel makes the parent's grid layout drop its cell, so a hidden message leaves
    // no gap.
    data.exclude = true;
    this.getParent().layout(true, true);
  }

  public void setToolbarVisible(boolean isVisible) {
    // Only visibility changes; without exclude, the toolbar keeps its grid cell.
    toolBar.setVisible(isVisible);
  }
}
