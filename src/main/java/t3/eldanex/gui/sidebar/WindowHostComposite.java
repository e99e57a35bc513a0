package t3.eldanex.gui.sidebar;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite that holds a window.
 */
public class WindowHostComposite extends Composite {

  /**
   * Set once in the constructor. This class only holds the window and never opens or closes it.
   */
  private final Window window;
  final CollapsedSectionPopup owner;

  /**
   * Creates a new Composite holding the given window.
   */
  public WindowHostComposite(CollapsedSectionPopup owner, Composite parent, int style, Window window) {
    super(parent, style);
    this.owner = owner;
    this.window = window;
  }

  /**
   * Gets the held window.
   *
   * @return The window.
   */
  public Window getWindow() {
    return window;
  }
}
