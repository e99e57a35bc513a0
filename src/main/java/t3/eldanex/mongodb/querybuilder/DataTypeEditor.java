/*
 * An abstract composite for entering one query value and choosing its data type. A flat type
 * button opens a pop-up menu that lists a fixed, sorted set of types plus a clear item. Next to it
 * sits a value editor that the editor factory builds for the current type. setValue rebuilds that
 * editor on every type change. The editor's callbacks copy the entered value into the FieldNode
 * holder, record whether the input is invalid and notify the query builder listener. Subclasses
 * supply updateEditor, which refresh calls after updating the button text.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.ArrayList;
import java.util.Comparator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.bson.TextExtractor;
import app.utils.docsview.TypeIcons;
import t3.utils.docsview.editing.EditorFactories;
import t3.utils.docsview.field.editor.AbstractValueEditor;
import t3.utils.docsview.field.editor.BaseFieldEditor;
import t3.utils.docsview.field.editor.DocumentFieldChooser;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.gui.ThemeColors;
import t3.utils.gui.theming.Theme;
import t3.utils.keybinding.KeyListeners;
import t3.utils.keybinding.ShortcutTable;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

public abstract class DataTypeEditor extends BaseComposite {

  protected ConfigTreeView dragItem;
  /**
   * Types offered in the type menu, filled once by the static block; the list is raw, and the
   * constructor casts it to ArrayList<FieldType> to build the menu items.
   */
  protected static final ArrayList supportedTypes = new ArrayList();

  static {
    supportedTypes.add(FieldType.STRING);
    supportedTypes.add(FieldType.SYMBOL);
    supportedTypes.add(FieldType.NUMBER);
    supportedTypes.add(FieldType.NUMBER_INT);
    supportedTypes.add(FieldType.NUMBER_LONG);
    supportedTypes.add(FieldType.NUMBER_DECIMAL);
    supportedTypes.add(FieldType.DATE);
    supportedTypes.add(FieldType.TIMESTAMP);
    supportedTypes.add(FieldType.OBJECT_ID);
    supportedTypes.add(FieldType.BOOLEAN);
    supportedTypes.add(FieldType.REGEX);
    supportedTypes.add(FieldType.BINARY);
    supportedTypes.add(FieldType.DBREF);
    // Sorting by description sets the menu order, so a type added above needs no particular
    // position.
    supportedTypes.sort(Comparator.comparing(FieldType::getDescription));
  }

  protected Button typeButton;
  protected AbstractValueEditor editor;
  /**
   * Replaced by a new FieldNode on every setValue call, so a reference taken before a type change
   * keeps pointing at the old holder and value.
   */
  protected FieldNode valueHolder;
  protected TextExtractor defaultValues = new TextExtractor();
  protected QueryBuilderCallbacks listener;
  /**
   * Set only by the deferred check of a BaseFieldEditor; for any other editor kind it keeps its
   * last value, false at start.
   */
  private boolean invalid;
  private final EditorFactory editorFactory;

  protected DataTypeEditor(Composite parent, ConfigTreeView dragItem, FieldType type, Object value,
      QueryBuilderCallbacks listener) {
    // Passes a null factory, which the main constructor replaces with
    // EditorFactories::defaultEditor.
    this(parent, dragItem, type, value, listener, null);
  }

  protected DataTypeEditor(Composite parent, ConfigTreeView dragItem, FieldType type, Object value,
      QueryBuilderCallbacks listener, EditorFactory editorFactory) {
    super(parent, 0);
    this.listener = listener;
    this.editorFactory = editorFactory == null ? EditorFactories::defaultEditor : editorFactory;
    this.dragItem = dragItem;
    // Runs before any child widget is created; a subclass override runs here while that subclass's
    // own fields are still uninitialized.
    initLayout();
    // A missing value is replaced by the type's default, so both the holder and the first editor
    // start with a value.
    if (value == null) {
      value = defaultValues.defaultFor(type);
    }
    valueHolder = new FieldNode("", type, value);
    typeButton = new Button(this, SWT.FLAT);
    typeButton.setSelection(true);
    typeButton.setLayoutData(GridDataBuilder.builder().align(SWT.LEFT, SWT.CENTER).grab(false, false).create());
    typeButton.setToolTipText("Select the data type to enter here");
    final Menu typeButtonMenu = new Menu(getShell(), SWT.POP_UP);
    SwtUtils.attachMenu(this, typeButtonMenu);
    // One check item per supported type, each wired to a TypeMenuItemListener that switches this
    // editor to that type.
    for (FieldType fieldType : (ArrayList<FieldType>) supportedTypes) {
      MenuItem menuItem = new MenuItem(typeButtonMenu, SWT.CHECK);
      menuItem.setText(fieldType.toString());
      menuItem.addSelectionListener(new TypeMenuItemListener(this, fieldType, listener));
    }
    new MenuItem(typeButtonMenu, SWT.SEPARATOR);
    MenuItem clearMenuItem = new MenuItem(typeButtonMenu, SWT.PUSH);
    clearMenuItem.addSelectionListener(new ClearSelectionListener(this, dragItem));
    typeButtonMenu.addMenuListener(new MenuShowListener(this, typeButtonMenu, clearMenuItem));
    typeButton.addSelectionListener(new TypeButtonListener(this, typeButtonMenu));
    // Must follow the button's creation, because setValue sets the button's image and text.
    setValue(type, value);
    updateColors();
  }

  protected void initLayout() {
    this.setLayout(GridLayoutBuilder.builder().numColumns(2).equalWidth(false).spacing(5, 5).margins(0, 0).create());
  }

  protected void setValue(FieldType type, Object value) {
    // An unsupported type falls back to STRING with the value turned into text, and null becomes
    // the empty string.
    if (!supportedTypes.contains(type)) {
      type = FieldType.STRING;
      value = value == null ? "" : value.toString();
    }
    valueHolder = new FieldNode("", type, value);
    // The old editor is disposed first, so only one value editor sits in the grid's second column.
    if (editor != null) {
      editor.dispose();
      editor = null;
    }
    editor = editorFactory.getEditor(type, this);
    editor.setValue(value);
    // Background for valid input, captured before the deferred check so that it can be restored
    // when an error clears.
    final Color defaultColor = Theme.getColor("primary-background", editor.getText().getBackground());
    if (editor instanceof BaseFieldEditor) {
      final BaseFieldEditor baseEditor = (BaseFieldEditor) editor;
      // After each deferred check, an error message paints the error background, marks the value
      // invalid and leaves the holder's previous value in place. Valid input copies the parsed
      // value into the holder. In both cases the editor refreshes and notifies the listener.
      baseEditor.executeDeferred(() -> {
        if (baseEditor.getValue().getErrorMessage() != null) {
          baseEditor.getText().setBackground(ThemeColors.errorBackground());
          invalid = true;
        } else {
          baseEditor.getText().setBackground(defaultColor);
          valueHolder.setValue(baseEditor.getValue().getValue());
          invalid = false;
        }
        refreshDisplay();
        listener.notifyChanged();
      });
      ShortcutTable shortcutTable = new ShortcutTable();
      shortcutTable.newBinding(ShortcutUtils.plainKeyMatcher()).setAction(listener::reset);
      baseEditor.getText().addKeyListener(KeyListeners.createKeyListener(shortcutTable));
    } else if (editor instanceof DocumentFieldChooser) {
      final DocumentFieldChooser docFieldChooser = (DocumentFieldChooser) editor;
      // Field choosers get no validation step, so every modification is copied straight into the
      // holder and announced.
      docFieldChooser.addModifyListener(e -> {
        valueHolder.setValue(docFieldChooser.getValue().getValue());
        refreshDisplay();
        listener.notifyChanged();
      });
    }
    editor.setLayoutData(GridDataBuilder.builder().align(SWT.FILL, SWT.CENTER).grab(true, true).create());
    typeButton.setImage(TypeIcons.iconFor(type));
    // The cast requires dragItem to be a FieldRow or null; any other ConfigTreeView subtype throws
    // ClassCastException.
    EditorSupport.attachTree(editor.getText(), (FieldRow) dragItem);
    updateButtonText();
  }

  private void updateButtonText() {
    if (SwtUtils.isDisposed(typeButton)) {
      return;
    }
    // The type name appears only when the session setting asks for it; otherwise the button shows
    // its icon alone.
    if (SessionState.showTypeLabels()) {
      typeButton.setText(valueHolder == null ? "" : valueHolder.getFieldType().toString());
    } else {
      typeButton.setText("");
    }
  }

  @Override
  public FieldNode getValueHolder() {
    return valueHolder;
  }

  protected abstract void updateEditor();

  /**
   * NULL, OBJECT and ARRAY count as supported here even though the menu list lacks them, so
   * setValue would show them as STRING.
   */
  public static boolean isSupportedType(FieldType type) {
    return type == FieldType.NULL
        || type == FieldType.OBJECT
        || type == FieldType.ARRAY
        || supportedTypes.contains(type);
  }

  protected void changeType(FieldType newType) {
    // Choosing the already active type returns early, which keeps the current value untouched.
    if (newType == valueHolder.getFieldType()) {
      return;
    }
    // A null conversion result falls back to the new type's default value.
    Object convertedValue = defaultValues.convert(valueHolder.getFieldType(), valueHolder.getValue(), newType);
    if (convertedValue == null) {
      convertedValue = defaultValues.defaultFor(newType);
    }
    setValue(newType, convertedValue);
    updateColors();
    layout(true, true);
  }

  @Override
  void updateColors() {
    setBackground(getParent().getBackground());
    editor.setBackground(getBackground());
  }

  @Override
  void refresh() {
    updateButtonText();
    updateEditor();
    layout(true, true);
    updateColors();
  }

  @Override
  void focusEditor() {
    if (editor instanceof BaseFieldEditor) {
      final BaseFieldEditor baseEditor = (BaseFieldEditor) editor;
      if (!SwtUtils.isDisposed(baseEditor.getText())) {
        baseEditor.getText().setFocus();
      }
    } else {
      super.focusEditor();
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (!SwtUtils.isDisposed(editor)) {
      editor.setEnabled(enabled);
    }
    if (!SwtUtils.isDisposed(typeButton)) {
      typeButton.setEnabled(enabled);
    }
  }

  @Override
  public boolean isInvalid() {
    return invalid;
  }
}
