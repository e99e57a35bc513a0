/*
 * Holds the state shared by the document viewers and routes focus, enablement, filtering and
 * refreshes to the one viewer given to wire. Until wire has run there is no viewer, so every
 * method that reaches the control or the viewer fails; subclasses must call it while building.
 * Read-only is worked out on each call from the lock, the sample mode and the listener. Editing
 * needs both the editable flag and not being read-only.
 */
package app.utils.docsview;

import java.util.Map;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

import app.utils.gui.EditableView;

/**
 * What the tree and table views of documents share: the read-only and editing state, the filter,
 * the value colours, the context menu and selection events of their viewer, and focus and
 * enablement passed on to its control.
 */
public abstract class EditableDocsView extends Composite implements EditableView {

  protected final ResultsUpdateListener updateListener;
  protected final SelectionState filterState;
  protected Map<String, RGB> colorDefinitions = Map.of();
  private final boolean sampleMode;
  private boolean locked;
  private boolean editable;
  private StructuredViewer shown;

  protected EditableDocsView(Composite parent, ResultsUpdateListener updateListener, boolean editable,
                             boolean sampleMode) {
    super(parent, SWT.NONE);
    this.updateListener = updateListener;
    this.editable = editable;
    this.sampleMode = sampleMode;
    // The filter state gets the same listener as the selection events.
    this.filterState = new SelectionState(updateListener);
    setLayout(new FillLayout());
  }

  /** Gives the viewer's control the context menu that menuListener fills, and passes on selection changes. */
  protected void wire(StructuredViewer viewer, DocsMenuListener menuListener) {
    shown = viewer;
    if (menuListener != null) {
      Menu menu = new Menu(viewer.getControl());
      // The menu is emptied and filled again on every show, so its items follow the current
      // selection and state rather than those at the first build.
      menu.addListener(SWT.Show, e -> {
        for (var item : menu.getItems()) {
          item.dispose();
        }
        menuListener.fillContextMenu(menu);
      });
      viewer.getControl().setMenu(menu);
    }
    viewer.addSelectionChangedListener(e -> {
      if (this.updateListener != null) {
        this.updateListener.onSelectionChanged();
      }
    });
  }

  private Control control() {
    return shown.getControl();
  }

  public SelectionState getFilterState() {
    return filterState;
  }

  /** Shows only the rows that contain the text; an empty text shows all. */
  public void setFilter(String text) {
    filterState.setFilterText(text);
    // Refreshes the viewer so that its rows are read again with the new filter text.
    shown.refresh();
  }

  /** Sets the colours of values by kind of value; applied on the next refresh. */
  public void setColorDefinitions(Map<String, RGB> definitions) {
    this.colorDefinitions = definitions == null ? Map.of() : definitions;
  }

  public void refreshColors() {
    // Skipped once the control is disposed; refresh(true) also updates the labels of rows already
    // shown, so colour changes appear.
    if (!control().isDisposed()) {
      shown.refresh(true);
    }
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  @Override
  public boolean isReadOnly() {
    // Example: with locked and sample mode false and the listener reporting read-only, the view is
    // read-only, and isEditable is false even when editable was set.
    return locked || sampleMode || (updateListener != null && updateListener.isReadOnly());
  }

  @Override
  public boolean isEditable() {
    return editable && !isReadOnly();
  }

  @Override
  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void setFocusListener(FocusListener listener) {
    if (listener != null) {
      control().addFocusListener(listener);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    control().setEnabled(enabled);
  }

  @Override
  public boolean setFocus() {
    return control().setFocus();
  }
}
