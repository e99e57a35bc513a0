/*
 * Builds the right-click menu of a document collection view from a DocumentState snapshot and the
 * host CollectionView, whose methods the items call when chosen. buildMenu is the only entry
 * point. It first inserts the Field and Document submenus at counted indices from the top, then a
 * separator, then appends the remaining groups in a fixed order. Each group is guarded by state
 * checks and AppRuntime feature flags, and most editing items are enabled only when the host has a
 * document id. A submenu is disabled when none of its helpers added an entry, and a visible JSON
 * viewer contributes its own items, copy entry and extras.
 */
package app.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.connman.ConnUtils;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.swt.MenuGroup;
import t3.utils.swt.SwtUtils;

public final class ContextMenuBuilder {

  /**
   * Host view that supplies the flags, images and actions for the items; getViewer reaches its
   * panel through it.
   */
  private final CollectionView host;

  public ContextMenuBuilder(CollectionView host) {
    this.host = host;
  }

  /**
   * docPresent is read once, so all items share the same enablement. idx counts the submenus
   * inserted at the top, and the separator is inserted at that index, directly after them.
   */
  public void buildMenu(Menu menu, DocumentState state) {
    boolean docPresent = host.hasDocumentId();
    int idx = 0;
    idx = addFieldItems(menu, state, docPresent, idx);
    idx = addDocumentItems(menu, state, docPresent, idx);
    if (idx > 0) {
      new MenuItem(menu, SWT.SEPARATOR, idx);
    }
    // JSON viewer items land after the separator and before the Copy group.
    if (getViewer().isJsonVisible()) {
      getViewer().getJsonView().getMenuHelper().addMenuItems(menu);
    }
    addCopyItems(menu, state);
    addPasteItem(menu, state);
    addExpandItems(menu, state);
    addFollowReferenceItem(menu, state);
    addStepItems(menu, state);
    addViewerExtras(menu);
    addVisualQueryItem(menu, state);
    addRefreshItems(menu, state, docPresent);
    addDialogItems(menu, state, docPresent);
  }

  private DocsViewPanel getViewer() {
    return host.viewContainer;
  }

  /**
   * Inserts the Field submenu (or Array Element) at position idx and returns idx plus one, for
   * example 0 in and 1 out. For a multi-selection outside tree view it adds nothing and returns
   * idx unchanged, so the Document submenu takes that slot.
   */
  private int addFieldItems(Menu menu, DocumentState state, boolean docPresent, int idx) {
    if (state.isMultiSelection() && !host.isTreeView()) {
      return idx;
    }
    boolean enabled = false;
    MenuGroup sub =
        SwtUtils.createMenuGroup(
            menu,
            state.isArrayElement() ? "Array Element" : "Field",
            IconRegistry.getIcon(IconKey.Field),
            idx++);
    // Each helper returns whether it contributed, and |= still calls every helper. The submenu
    // stays enabled if any of them added something.
    enabled |= addEditValueItem(sub.menu, state, docPresent);
    enabled |= addRemoveItems(sub.menu, state, docPresent);
    enabled |= addRenameItem(sub.menu, state, docPresent);
    enabled |= addAddItem(sub.menu, state, docPresent);
    enabled |= addSaveLoadItems(sub.menu, state);
    if (!enabled) {
      sub.menuItem.setEnabled(false);
    }
    return idx;
  }

  /**
   * Chooses the action by selection kind, checking field before element. Returns false without
   * adding anything when neither is selected or the feature is unavailable.
   */
  private boolean addEditValueItem(Menu menu, DocumentState state, boolean docPresent) {
    if (!AppRuntime.canUseFeature(Feature.EDIT_VALUE_TYPE)) {
      return false;
    }
    Runnable a;
    if (state.isFieldSelected()) {
      a = host::editFieldValue;
    } else if (state.isElementSelected()) {
      a = host::editElementValue;
    } else {
      return false;
    }
    MenuItemBuilder.create(menu)
        .text("Edit Value / Type...")
        .enabled(docPresent)
        .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_EDIT_VALUE)
        .image(IconRegistry.getIcon(IconKey.FieldEdit))
        .action(a);
    return true;
  }

  /**
   * Checks run in the order single field, multi-selection, single element, so only the first match
   * adds an item. The single-field and single-element items share a shortcut and
   * host::removeField.
   */
  private boolean addRemoveItems(Menu menu, DocumentState state, boolean docPresent) {
    if (!AppRuntime.canUseFeature(Feature.REMOVE_FIELD)) {
      return false;
    }
    if (state.isSingleField()) {
      MenuItemBuilder.create(menu)
          .text("Remove Field...")
          .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
          .enabled(docPresent)
          .image(host.blankImage)
          .action(host::removeField);
      return true;
    }
    if (state.isMultiSelection()) {
      MenuItemBuilder.create(menu)
          .text("Remove Fields...")
          .enabled(docPresent)
          .image(host.blankImage)
          .action(host::removeSelectedFields);
      return true;
    }
    if (state.isSingleElement()) {
      MenuItemBuilder.create(menu)
          .text("Remove Element...")
          .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_FIELD)
          .enabled(docPresent)
          .image(host.blankImage)
          .action(host::removeField);
    }
    return false;
  }

  private boolean addRenameItem(Menu menu, DocumentState state, boolean docPresent) {
    if (!AppRuntime.canUseFeature(Feature.RENAME_FIELD) || !state.isRenamable()) {
      return false;
    }
    MenuItemBuilder.create(menu)
        .text("Rename Field...")
        .enabled(docPresent)
        .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_RENAME_FIELD)
        .image(host.blankImage)
        .action(host::renameField);
    return true;
  }

  /**
   * An array element takes precedence over a field container, which takes precedence over a column
   * container. Each case sets its own label and host action, while the shortcut and icon are
   * shared.
   */
  private boolean addAddItem(Menu menu, DocumentState state, boolean docPresent) {
    if (!AppRuntime.canUseFeature(Feature.ADD_FIELD)) {
      return false;
    }
    String t;
    Runnable a;
    if (state.isArrayElement()) {
      t = "Add Element...";
      a = host::addFieldOrElement;
    } else if (state.isFieldContainer()) {
      t = "Add Field/Value...";
      a = host::addFieldValue;
    } else if (state.isColumnContainer()) {
      t = "Add Field (Column)...";
      a = host::addFieldColumn;
    } else {
      return false;
    }
    MenuItemBuilder.create(menu)
        .text(t)
        .enabled(docPresent)
        .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_ADD_FIELD)
        .image(IconRegistry.getIcon(IconKey.FieldAdd))
        .action(a);
    return true;
  }

  /**
   * Save and Load go through AcceleratorWidget rather than MenuItemBuilder, so no image or
   * shortcut is set for them here.
   */
  private boolean addSaveLoadItems(Menu menu, DocumentState state) {
    if (!state.canSaveLoad()) {
      return false;
    }
    AcceleratorWidget.addItem("Save to File...", menu, e -> host.exportBinaryField());
    AcceleratorWidget.addItem("Load from File...", menu, e -> host.importBinaryField());
    return true;
  }

  /**
   * Always inserts the Document submenu at idx and returns idx plus one. The insert item counts
   * toward enabling the submenu, as the helpers' results do.
   */
  private int addDocumentItems(Menu menu, DocumentState state, boolean docPresent, int idx) {
    boolean enabled = false;
    MenuGroup sub =
        SwtUtils.createMenuGroup(
            menu, "Document", IconRegistry.getIcon(IconKey.Document), idx++);
    if (state.canInsertDocument()) {
      MenuItemBuilder.create(sub.menu)
          .text("Insert Document...")
          .shortcut(ShortcutAction.MAIN_MENU_COLLECTION_INSERT_DOCUMENT)
          .image(IconRegistry.getIcon(IconKey.DocumentAdd))
          .enabled(docPresent)
          .action(host::insertDocument);
      enabled = true;
    }
    enabled |= addDeleteItem(sub.menu, state, docPresent);
    enabled |= addViewEditItems(sub.menu, state, docPresent);
    if (!enabled) {
      sub.menuItem.setEnabled(false);
    }
    return idx;
  }

  /**
   * A single-document selection wins over a multi-selection, and each gets its own label, shortcut
   * and host action.
   */
  private boolean addDeleteItem(Menu menu, DocumentState state, boolean docPresent) {
    String t;
    ShortcutAction sc;
    Runnable a;
    if (state.isSingleDocument()) {
      t = "Delete Document...";
      sc = ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT;
      a = host::deleteDocument;
    } else if (state.isMultiSelection()) {
      t = "Delete Selected Documents...";
      sc = ShortcutAction.MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS;
      a = host::deleteDocuments;
    } else {
      return false;
    }
    MenuItemBuilder.create(menu)
        .text(t)
        .shortcut(sc)
        .enabled(docPresent)
        .image(host.blankImage)
        .action(a);
    return true;
  }

  /**
   * View and Edit are independent, so both may appear. Only Edit is tied to docPresent.
   */
  private boolean addViewEditItems(Menu menu, DocumentState state, boolean docPresent) {
    boolean added = false;
    if (state.canViewDocument()) {
      MenuItemBuilder.create(menu)
          .text("View Document (JSON)...")
          .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_VIEW_DOCUMENT)
          .image(IconRegistry.getIcon(IconKey.DocumentView))
          .action(host::viewDocument);
      added = true;
    }
    if (state.canEditDocument()) {
      MenuItemBuilder.create(menu)
          .text("Edit Document (JSON)...")
          .shortcut(ShortcutAction.MAIN_MENU_DOCUMENT_EDIT_DOCUMENT)
          .enabled(docPresent)
          .image(IconRegistry.getIcon(IconKey.DocumentEdit))
          .action(host::editDocument);
      added = true;
    }
    return added;
  }

  /**
   * The text-selection copy entry needs the JSON view visible and a non-blank session id, and
   * whether it was added is passed to CopyMenuHelper. The CSV and Excel block is labelled for one
   * document or for the selected documents, with a document selection checked first.
   */
  private void addCopyItems(Menu menu, DocumentState state) {
    boolean textCopy = false;
    MenuGroup sub = SwtUtils.createMenuGroup(menu, "Copy", host.copyImage);
    if (getViewer().isJsonVisible() && !ConnUtils.isBlank(host.getSession().getId())) {
      getViewer().getJsonView().getMenuHelper().addItem(sub.menu, "&Copy Text Selection");
      textCopy = true;
    }
    boolean added = CopyMenuHelper.addCopyMenuItems(host, sub.menu, state, textCopy);
    // added is passed in so that addCopySelectionItems can hand it back unchanged when it has
    // nothing to add.
    added |= addCopySelectionItems(sub.menu, state, added);
    if (state.hasDocumentSelection()) {
      added |= addCopyAsCsvItems(sub.menu, "Document");
    } else if (state.hasMultipleDocumentsSelection()) {
      added |= addCopyAsCsvItems(sub.menu, "Selected Documents");
    }
    // If no step added an entry, the Copy submenu is still shown but disabled.
    if (!added) {
      sub.menuItem.setEnabled(false);
    }
  }

  /**
   * Three cases are checked in order. Copy Document and Copy Selected Documents differ only in
   * label and share the tail, which adds the selection copy item and then the document copy item.
   * Selected items instead get a FIELD-mode value copy plus a Copy Selected Documents entry, and
   * skip the selection copy item. When no case applies, the incoming flag is returned as it came.
   */
  private boolean addCopySelectionItems(Menu menu, DocumentState state, boolean added) {
    String suffix;
    if (state.canCopyDocument()) {
      suffix = "Copy Document";
    } else if (state.canCopySelectedDocuments()) {
      suffix = "Copy Selected Documents";
    } else if (state.canCopySelectedItems()) {
      MenuItemBuilder.create(menu)
          .text("Copy Selected Items")
          .shortcut(ShortcutAction.MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT)
          .action(() -> host.copyValues(CopyMode.FIELD));
      addCopyDocumentItem(menu, "Copy Selected Documents");
      return true;
    } else {
      return added;
    }
    CopyMenuHelper.addSelectionCopyItem(menu, added);
    addCopyDocumentItem(menu, suffix);
    return true;
  }

  /**
   * All document-copy entries share one shortcut and host::copyDocument; only the text differs.
   */
  private void addCopyDocumentItem(Menu menu, String what) {
    MenuItemBuilder.create(menu)
        .text(what)
        .shortcut(ShortcutAction.MAIN_MENU_EDIT_COPY_DOCUMENT)
        .action(host::copyDocument);
  }

  /**
   * Each allowed feature adds a pair of items, with and without headers, selected by runCopy's
   * boolean. For what = "Document" the CSV labels are "Copy Document as CSV" and "Copy Document as
   * CSV (no headers)". Returns true if either feature is available.
   */
  private boolean addCopyAsCsvItems(Menu menu, String what) {
    boolean added = false;
    if (AppRuntime.canUseFeature(Feature.COPY_DOCUMENT_AS_CSV)) {
      MenuItemBuilder.create(menu)
          .text("Copy " + what + " as CSV")
          .action(() -> host.runCopy(CopyFormat.CSV, true));
      MenuItemBuilder.create(menu)
          .text("Copy " + what + " as CSV (no headers)")
          .action(() -> host.runCopy(CopyFormat.CSV, false));
      added = true;
    }
    if (AppRuntime.canUseFeature(Feature.COPY_DOCUMENT_FOR_EXCEL)) {
      MenuItemBuilder.create(menu)
          .text("Copy " + what + " for Excel")
          .action(() -> host.runCopy(CopyFormat.EXCEL, true));
      MenuItemBuilder.create(menu)
          .text("Copy " + what + " for Excel (no headers)")
          .action(() -> host.runCopy(CopyFormat.EXCEL, false));
      added = true;
    }
    return added;
  }

  private void addPasteItem(Menu menu, DocumentState state) {
    if (!state.canPasteDocuments()) {
      return;
    }
    MenuItemBuilder.create(menu)
        .text("Paste Document(s)...")
        .shortcut(ShortcutAction.MAIN_MENU_EDIT_PASTE_DOCUMENTS)
        .image(host.pasteImage)
        .action(host::pasteDocuments);
  }

  /**
   * The separator is added only when at least one of the three items follows it. The tree view's
   * expand takes false for one level and true for recursive expansion.
   */
  private void addExpandItems(Menu menu, DocumentState state) {
    if (hasExpandItems(state)) {
      new MenuItem(menu, SWT.SEPARATOR);
    }
    if (state.canExpand()) {
      MenuItemBuilder.create(menu)
          .text("Expand")
          .shortcut(ShortcutAction.GENERAL_EXPAND)
          .image(host.blankImage)
          .action(() -> getViewer().getTreeView().expand(false));
    }
    if (state.canExpandRecursively()) {
      MenuItemBuilder.create(menu)
          .text("Expand Recursively")
          .shortcut(ShortcutAction.GENERAL_EXPAND_RECURSIVELY)
          .image(host.blankImage)
          .action(() -> getViewer().getTreeView().expand(true));
    }
    if (state.canCollapse()) {
      MenuItemBuilder.create(menu)
          .text("Collapse")
          .shortcut(ShortcutAction.GENERAL_COLLAPSE)
          .image(host.blankImage)
          .action(() -> getViewer().getTreeView().collapse(false));
    }
  }

  private boolean hasExpandItems(DocumentState state) {
    return state.canExpand() || state.canCollapse() || state.canExpandRecursively();
  }

  /**
   * Needs both the feature flag and state support. The separator belongs to this item, so it
   * appears only together with it.
   */
  private void addFollowReferenceItem(Menu menu, DocumentState state) {
    if (!AppRuntime.canUseFeature(Feature.FOLLOW_REFERENCE) || !state.canFollowReference()) {
      return;
    }
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItemBuilder.create(menu)
        .text("Follow Reference")
        .image(host.blankImage)
        .shortcut(ShortcutAction.RESULT_VIEWS_FOLLOW_REFERENCE)
        .action(host::followReference);
  }

  /**
   * hasStepItems mirrors the conditions below, so the separator is drawn only when a step item or
   * embedded-field item follows. Embedded-field items are placed between Step Into Cell and Step
   * Out.
   */
  private void addStepItems(Menu menu, DocumentState state) {
    if (hasStepItems(state)) {
      new MenuItem(menu, SWT.SEPARATOR);
    }
    if (state.canStepIntoColumn()) {
      MenuItem mi =
          MenuItemBuilder.create(menu)
              .text("Step Into Column")
              .shortcut(ShortcutAction.MAIN_MENU_VIEW_STEP_INTO_COLUMN)
              .image(IconRegistry.getIcon(IconKey.TableColumn))
              .action(host::stepIntoColumn);
      // Step Into Column becomes the menu's default item.
      menu.setDefaultItem(mi);
    }
    if (state.canStepIntoCell()) {
      MenuItemBuilder.create(menu)
          .text("Step Into Cell")
          .shortcut(ShortcutAction.MAIN_MENU_VIEW_STEP_INTO_CELL)
          .image(IconRegistry.getIcon(IconKey.TableCell))
          .action(host::stepIntoCell);
    }
    addEmbeddedFieldItems(menu, state);
    if (state.canStepOut()) {
      MenuItemBuilder.create(menu)
          .text("Step Out")
          .shortcut(ShortcutAction.MAIN_MENU_VIEW_STEP_OUT)
          .image(host.blankImage)
          .action(host::stepOut);
    }
  }

  private boolean hasStepItems(DocumentState state) {
    return state.canStepIntoColumn()
        || state.canStepIntoCell()
        || state.canStepOut()
        || hasEmbeddedToggle(state);
  }

  /**
   * Requires both the feature and a present mode. addEmbeddedFieldItems calls get() only after
   * this check.
   */
  private boolean hasEmbeddedToggle(DocumentState state) {
    return AppRuntime.canUseFeature(Feature.TOGGLE_EMBEDDED_FIELDS)
        && state.getEmbeddedFieldsMode().isPresent();
  }

  /**
   * The mode picks the toggle's label and icon, and the default case sets neither; the shortcut
   * and host::toggleEmbeddedFields are wired in every case. The show-all, hide-all and restore
   * items follow whenever the toggle is allowed.
   */
  private void addEmbeddedFieldItems(Menu menu, DocumentState state) {
    if (!hasEmbeddedToggle(state)) {
      return;
    }
    MenuItemBuilder b = MenuItemBuilder.create(menu);
    switch (state.getEmbeddedFieldsMode().get()) {
      case COLLECTION_HIDE_EMBEDDED_FIELDS:
        b.text("Hide Embedded Fields").image(IconRegistry.getIcon(IconKey.HideEmbedded));
        break;
      case COLLECTION_SHOW_EMBEDDED_FIELDS:
        b.text("Show Embedded Fields").image(IconRegistry.getIcon(IconKey.ShowEmbedded));
        break;
      default:
        break;
    }
    b.shortcut(ShortcutAction.RESULT_VIEWS_TOGGLE_EMBEDDED_FIELDS).action(host::toggleEmbeddedFields);
    MenuItemBuilder.create(menu)
        .text("Show All Embedded Fields")
        .image(host.blankImage)
        .action(host::expandEmbedded);
    MenuItemBuilder.create(menu)
        .text("Hide All Embedded Fields")
        .image(host.blankImage)
        .action(host::collapseEmbedded);
    MenuItemBuilder.create(menu)
        .text("Restore Default View")
        .image(host.blankImage)
        .action(host::resetColumns);
  }

  /**
   * The active view, when there is one, and the visible JSON view each append their own items at
   * this point.
   */
  private void addViewerExtras(Menu menu) {
    if (getViewer().getActiveView() != null) {
      getViewer().getActiveView().populateMenu(menu);
    }
    if (getViewer().isJsonVisible()) {
      getViewer().getJsonView().getMenuHelper().addExtras(menu);
    }
  }

  private void addVisualQueryItem(Menu menu, DocumentState state) {
    if (!state.canOpenVisualQuery()) {
      return;
    }
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItemBuilder.create(menu)
        .text("Visual Query Builder")
        .shortcut(ShortcutAction.MAIN_MENU_COLLECTION_TOGGLE_VQB)
        .image(IconRegistry.getIcon(IconKey.VisualQueryBuilder))
        .action(host::toggleVisualQueryBuilder);
  }

  /**
   * Refresh View always appears after a separator and is enabled by state, not by docPresent.
   * Refresh Document is added only when the state allows it, and is enabled by docPresent.
   */
  private void addRefreshItems(Menu menu, DocumentState state, boolean docPresent) {
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItemBuilder.create(menu)
        .text("Refresh View")
        .shortcut(ShortcutAction.MAIN_MENU_VIEW_REFRESH_VIEW)
        .bold()
        .enabled(state.canRefreshView())
        .action(host::refresh);
    if (state.canRefreshDocument()) {
      MenuItemBuilder.create(menu)
          .text("Refresh Document")
          .bold()
          .enabled(docPresent)
          .shortcut(ShortcutAction.MAIN_MENU_VIEW_REFRESH_DOCUMENT)
          .action(host::refreshDocument);
    }
  }

  /**
   * Skipped for read-only hosts or when the state disallows dialogs. Both dialogs are opened with
   * false.
   */
  private void addDialogItems(Menu menu, DocumentState state, boolean docPresent) {
    if (host.isReadOnly() || !state.canShowDialogs()) {
      return;
    }
    new MenuItem(menu, SWT.SEPARATOR);
    MenuItemBuilder.create(menu)
        .text("Update Dialog...")
        .enabled(docPresent)
        .shortcut(ShortcutAction.MAIN_MENU_COLLECTION_UPDATE_DIALOG)
        .image(IconRegistry.getIcon(IconKey.ShowUpdateDialog))
        .action(() -> host.showUpdateDialog(false));
    MenuItemBuilder.create(menu)
        .text("Delete Dialog...")
        .enabled(docPresent)
        .shortcut(ShortcutAction.MAIN_MENU_COLLECTION_REMOVE_DIALOG)
        .image(IconRegistry.getIcon(IconKey.ShowRemoveDialog))
        .action(() -> host.showDeleteDialog(false));
  }
}
