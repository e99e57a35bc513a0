/*
 * A full-width sidebar strip with a height of 36 that holds one centered push tool item, and runs
 * the same action whether the strip or the item is clicked. The strip fires the action on
 * mouse-up, and the item fires it on selection. The toolbar takes the strip's hand cursor and
 * hover listener, so the pointer and hover look stay the same across the whole bar. The base class
 * is given a supplier that always returns false, so the strip counts as active only through
 * setActive. The tool item is registered under a fixed identifier through ToolBarBinder.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.widgetids.ToolBarBinder;

public class CollapseToggleBar extends SidebarItemBase {
  final ToolItem toggleItem;

  public CollapseToggleBar(Composite parent, Image image, String tooltip, Runnable action) {
    // The supplier always yields false, so the base class paints and colours this bar as active
    // only after setActive(true).
    super(parent, () -> false, SWT.NONE);

    GridData data = GridDataBuilder.createPlain().grab(true, false).size(-1, 36).build();
    setLayoutData(data);

    // add the expand behaviour
    addMouseListener(new RunOnMouseUpListener(this, action));

    // add a toolbar
    ToolBar toolBar = (ToolBar) WidgetFactory2.TOOLBAR.createToolBar(this);
    GridData toolbarData =
        GridDataBuilder.create().grab(true, true).align(SWT.CENTER, SWT.CENTER).build();
    toolBar.setLayoutData(toolbarData);

    // same cursor and hover behavior as the item itself
    toolBar.setCursor(handCursor);
    toolBar.addMouseTrackListener(createMouseTrackListener());

    // setImage and setToolTipText come last because both write to toggleItem, which is null until
    // it is created here.
    toggleItem = new ToolItem(toolBar, SWT.PUSH);
    toggleItem.addSelectionListener(new RunOnSelectListener(this, action));

    ToolBarBinder toolBinder = new ToolBarBinder(toolBar);
    toolBinder.bind(toggleItem, "SIDEBAR_COLLAPSE_EXPAND_TOGGLE");

    setImage(image);
    setToolTipText(tooltip);
  }

  public void setImage(Image image) {
    toggleItem.setImage(image);
  }

  @Override
  public void setToolTipText(String toolTipText) {
    // The text is set on both the composite and the tool item, so hovering anywhere on the bar
    // shows the same tooltip.
    super.setToolTipText(toolTipText);
    toggleItem.setToolTipText(toolTipText);
  }
}
