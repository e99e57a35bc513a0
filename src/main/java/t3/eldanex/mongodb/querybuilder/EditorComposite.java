/*
 * A composite bound to a SortContainer whose state queries give fixed answers: empty, no display
 * text and no changes; reset and setModified do nothing.
 */
package t3.eldanex.mongodb.querybuilder;

import org.eclipse.swt.widgets.Composite;

/**
 * A composite that can be marked as modified and cleared.
 */
public class EditorComposite extends Composite {
  protected SortContainer valueHolder;

  public EditorComposite(Composite parent, int style, SortContainer valueHolder) {
    super(parent, style);
    this.valueHolder = valueHolder;
  }

  void reset() {
  }

  public boolean isEmpty() {
    return true;
  }

  public String getDisplayValue() {
    return "";
  }

  public boolean hasChanges() {
    return false;
  }

  public void setModified(boolean modified) {}
}
