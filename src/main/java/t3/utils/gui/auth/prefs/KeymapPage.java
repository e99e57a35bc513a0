/*
 * Shows every category and its non-hidden actions in a two-column tree: the action name and its
 * current shortcuts, with a text filter above it. All edits go through the bindings field, which
 * lays per-action changes over the shortcuts stored in the settings. The tree's labels and filter
 * read through it, so every edit is followed by a viewer refresh. The context menu is chosen on
 * each right-click from the selection: a shared menu for actions and a newly built one for a
 * category. save writes the changes into the settings, and loadSettings throws them away so the
 * stored state shows again.
 */
package t3.utils.gui.auth.prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.preferences.BasePage;
import t3.utils.keybinding.Accelerator;
import t3.utils.keybinding.ActionCategory;
import t3.utils.keybinding.KeyBindings;
import t3.utils.keybinding.ShortcutAction;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for keyboard shortcuts: the actions by category with their shortcuts; an
 * action's shortcuts are added (captured in a dialog), removed or reset from its context menu, a
 * category's from the category's. Changes are kept here until OK and take effect in the menus as
 * soon as they are saved.
 */
public class KeymapPage extends BasePage {

    /** The shortcuts as edited on this page. */
    final Bindings bindings = new Bindings();
    /**
     * Created in createControl and null before that, which loadSettings checks.
     */
    private TreeViewer viewer;
    private Text filterText;

    public KeymapPage(Composite parent) {
        super(parent);
    }

    /**
     * The shortcuts of the actions as edited: changed ones here, the others from the settings.
     * A reset action loses the user's shortcuts.
     */
    static final class Bindings {
        /**
         * For each action, a missing key means the stored shortcuts apply, a null value marks a
         * pending reset, and a list holds the edited shortcuts; EnumMap allows the null values
         * this depends on.
         */
        private final Map<ShortcutAction, List<Integer>> changed = new EnumMap<>(ShortcutAction.class);

        List<Integer> get(ShortcutAction action) {
            // containsKey is used rather than a null check on get, because a null value is a
            // pending reset and must not fall back to the stored shortcuts.
            if (changed.containsKey(action)) {
                List<Integer> edited = changed.get(action);
                // A reset action shows no shortcuts until save asks the stored key bindings to
                // reset it.
                return edited == null ? List.of() : edited;
            }
            return stored().getAccelerators(action);
        }

        void set(ShortcutAction action, List<Integer> accelerators) {
            // A copy is kept, so neither an immutable List.of() from "Remove" nor a list the
            // caller keeps changing ends up in the map.
            changed.put(action, new ArrayList<>(accelerators));
        }

        void reset(ShortcutAction action) {
            // Replaces any edit for the action; save later turns the null into a reset of the
            // stored bindings.
            changed.put(action, null);
        }

        void discard() {
            changed.clear();
        }

        /** Writes the changed shortcuts to the settings. */
        void save() {
            KeyBindings keyBindings = stored();
            // Each changed action is written once: a null value resets it, a list replaces its
            // accelerators, and an empty list leaves it with none.
            changed.forEach((action, accelerators) -> {
                if (accelerators == null) {
                    keyBindings.reset(action);
                } else {
                    keyBindings.setAccelerators(action, accelerators);
                }
            });
            // Clearing afterwards makes get read the settings just written instead of the changes.
            changed.clear();
        }

        private static KeyBindings stored() {
            return AppSettings.getInstance().getKeyBindings();
        }
    }

    List<ActionCategory> getCategories() {
        return Arrays.asList(ActionCategory.values());
    }

    List<ShortcutAction> getActions() {
        // Hidden actions are left out of the filter match for categories and out of the conflict
        // search in addShortcut.
        return Arrays.stream(ShortcutAction.values()).filter(action -> !action.isHidden()).collect(Collectors.toList());
    }

    private String formatShortcuts(ShortcutAction action) {
        // Each stored code is turned back into an accelerator and formatted; two codes give "A,
        // B", where A and B are their formatted forms, and no codes give an empty string, which
        // leaves the cell blank.
        return bindings.get(action).stream().map(code -> Accelerator.fromCombined(code).format())
                .collect(Collectors.joining(", "));
    }

    @Override
    protected void createControl(Composite parent) {
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 25;
        layout.verticalSpacing = 8;
        createContentArea(parent, layout);

        addSearchable(() -> {
            Label label = new Label(contentArea, SWT.WRAP);
            label.setText("Keyboard shortcuts of the actions. Double-click an action to change its shortcuts.");
            return new Pair<>("Keyboard shortcuts keymap", label);
        });
        filterText = new Text(contentArea, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH);
        filterText.setMessage("Filter actions or shortcuts");
        filterText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        viewer = new TreeViewer(contentArea, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        viewer.getTree().setHeaderVisible(true);
        GridData treeData = new GridData(SWT.FILL, SWT.FILL, true, true);
        treeData.heightHint = 380;
        viewer.getTree().setLayoutData(treeData);
        TreeViewerColumn actionColumn = new TreeViewerColumn(viewer, SWT.NONE);
        actionColumn.getColumn().setText("Action");
        actionColumn.getColumn().setWidth(330);
        actionColumn.setLabelProvider(new ItemLabelProvider(this));
        TreeViewerColumn shortcutColumn = new TreeViewerColumn(viewer, SWT.NONE);
        shortcutColumn.getColumn().setText("Shortcut");
        shortcutColumn.getColumn().setWidth(180);
        shortcutColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                // Only action rows get shortcut text; category rows leave this column empty.
                return element instanceof ShortcutAction action ? formatShortcuts(action) : "";
            }
        });
        viewer.setContentProvider(new ConfigTreeContentProvider(this));
        viewer.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer v, Object parentElement, Object element) {
                // The filter text is trimmed and lower-cased with the root locale on every call,
                // the same way matchesText lower-cases the strings it compares.
                return matchesText(element, filterText.getText().trim().toLowerCase(Locale.ROOT));
            }
        });
        // The refresh reruns the filter, and expanding everything while text is typed makes
        // matches inside collapsed categories visible.
        filterText.addModifyListener(e -> {
            viewer.refresh();
            if (!filterText.getText().isBlank()) {
                viewer.expandAll();
            }
        });
        // The tree is rooted at the array of all categories.
        viewer.setInput(ActionCategory.values());

        Menu actionMenu = createActionMenu();
        new ContextMenuOpener(this, viewer, actionMenu);
        // The menu is chosen from the current selection: the shared action menu, a fresh menu for
        // the selected category, or no menu at all when nothing is selected, because doit is
        // cleared.
        viewer.getTree().addListener(SWT.MenuDetect, e -> {
            Object selected = viewer.getStructuredSelection().getFirstElement();
            if (selected instanceof ShortcutAction) {
                viewer.getTree().setMenu(actionMenu);
            } else if (selected instanceof ActionCategory category) {
                viewer.getTree().setMenu(createCategoryMenu(category));
            } else {
                e.doit = false;
            }
        });
        finishContentArea();
    }

    private boolean matchesText(Object element, String text) {
        // An empty filter shows everything.
        if (text.isEmpty()) {
            return true;
        }
        if (element instanceof ShortcutAction action) {
            // An action matches on its description or on its formatted shortcuts, so typing part
            // of a shortcut finds the action bound to it.
            return action.getDescription().toLowerCase(Locale.ROOT).contains(text)
                    || formatShortcuts(action).toLowerCase(Locale.ROOT).contains(text);
        }
        if (element instanceof ActionCategory category) {
            // A category also stays visible when any non-hidden action in it or in a child
            // category matches, so the path to a matching action is never filtered away; e.g.
            // "save" keeps the category of an action described "Save" even when the category's own
            // name lacks it.
            return category.getDisplayString().toLowerCase(Locale.ROOT).contains(text)
                    || getActions().stream().anyMatch(a -> a.getCategory().equalsOrIsChildOf(category) && matchesText(a, text));
        }
        return false;
    }

    private ShortcutAction selectedAction() {
        IStructuredSelection selection = viewer.getStructuredSelection();
        // Null when a category or nothing is selected; the menu handlers and addShortcut treat
        // null as nothing to do.
        return selection.getFirstElement() instanceof ShortcutAction action ? action : null;
    }

    private Menu createActionMenu() {
        Menu menu = new Menu(viewer.getTree());
        MenuItem add = new MenuItem(menu, SWT.PUSH);
        add.setText("Add Keyboard Shortcut...");
        add.addListener(SWT.Selection, e -> addShortcut(selectedAction()));
        MenuItem remove = new MenuItem(menu, SWT.PUSH);
        remove.setText("Remove Keyboard Shortcuts");
        remove.addListener(SWT.Selection, e -> {
            ShortcutAction action = selectedAction();
            if (action != null) {
                // Removing stores an empty list, so saving leaves the action with no shortcuts,
                // unlike Reset, which marks the action for KeyBindings.reset on save.
                bindings.set(action, List.of());
                viewer.refresh();
            }
        });
        MenuItem reset = new MenuItem(menu, SWT.PUSH);
        reset.setText("Reset to Default");
        reset.addListener(SWT.Selection, e -> {
            ShortcutAction action = selectedAction();
            if (action != null) {
                bindings.reset(action);
                viewer.refresh();
            }
        });
        return menu;
    }

    private Menu createCategoryMenu(ActionCategory category) {
        Menu menu = new Menu(viewer.getTree());
        MenuItem reset = new MenuItem(menu, SWT.PUSH);
        reset.setText("Reset Shortcuts of \"" + category.getDisplayString() + "\"");
        reset.addSelectionListener(new CategoryActionListener(this, category, viewer));
        return menu;
    }

    /**
     * Captures a shortcut for the action; a shortcut used by other actions is taken from them
     * after the user agreed.
     */
    private void addShortcut(ShortcutAction action) {
        if (action == null) {
            return;
        }
        TableEditorPage dialog = new TableEditorPage(viewer.getTree().getShell(), action.getDescription());
        // Nothing changes when the dialog is cancelled, gives no accelerator, or gives one without
        // a key code.
        if (dialog.open() != Window.OK || dialog.getAccelerator() == null || !dialog.getAccelerator().hasKeyCode()) {
            return;
        }
        // Shortcuts are compared as combined int codes, the same form the bindings hold.
        int code = dialog.getAccelerator().getCombinedCode();
        List<ShortcutAction> users = getActions().stream()
                .filter(other -> other != action && bindings.get(other).contains(code)).collect(Collectors.toList());
        if (!users.isEmpty()) {
            String names = users.stream().map(ShortcutAction::getDescription).collect(Collectors.joining("\n"));
            // Declining leaves every binding untouched; agreeing removes the code from each listed
            // action before it is added here.
            if (!MessageDialogs.confirmYesNo(viewer.getTree().getShell(), "Shortcut in Use",
                    dialog.getAccelerator().format() + " is used by:\n" + names + "\n\nRemove it there and use it for \""
                            + action.getDescription() + "\"?")) {
                return;
            }
            for (ShortcutAction other : users) {
                List<Integer> remaining = new ArrayList<>(bindings.get(other));
                // Integer.valueOf makes this remove(Object), which drops the code's value; with a
                // plain int it would remove the element at that index.
                remaining.remove(Integer.valueOf(code));
                bindings.set(other, remaining);
            }
        }
        List<Integer> codes = new ArrayList<>(bindings.get(action));
        // A code the action already has is not added twice, e.g. [a] plus a stays [a], though the
        // action is still recorded as changed.
        if (!codes.contains(code)) {
            codes.add(code);
        }
        bindings.set(action, codes);
        viewer.refresh();
    }

    @Override
    protected void save() {
        bindings.save();
    }

    @Override
    protected void loadSettings() {
        // Pending edits are dropped, so get reads the stored shortcuts again.
        bindings.discard();
        // This can run before createControl has built the tree or after the tree was disposed,
        // hence both checks.
        if (viewer != null && !viewer.getTree().isDisposed()) {
            viewer.refresh();
        }
    }
}
