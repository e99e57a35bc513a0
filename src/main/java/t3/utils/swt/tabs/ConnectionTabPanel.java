package t3.utils.swt.tabs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.TaskEditor;
import app.utils.connman.Connection;
import app.utils.connman.ConnectionManager;
import t3.tasks.editor.TaskEditorSupport;
import t3.utils.export.importer.ConnectionMessages;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

/**
 * Base of the editor tabs that work on saved connections (imports and other task editors): opens
 * the connections the edited task names, remembers which controls save their value with the tab,
 * knows when it is fully built, and asks before unsaved changes are dropped.
 */
public class ConnectionTabPanel extends DocumentTab {

    private static final String CONTROLS_KEY = "controls";

    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<Runnable> whenReady = new ArrayList<>();
    private boolean ready;
    private TabDescriptorBase restoredState;

    public ConnectionTabPanel(Composite parent, int style, Connection connection) {
        super(parent, style, connection);
    }

    // lifecycle ------------------------------------------------------------

    /**
     * Called by the factories once the subclass has built its controls.
     */
    public void finishCreation() {
        initialize();
    }

    @Override
    public void initialize() {
        if (ready || isDisposed()) {
            return;
        }
        ready = true;
        super.initialize();
        List<Runnable> pending = new ArrayList<>(whenReady);
        whenReady.clear();
        pending.forEach(Runnable::run);
    }

    public boolean isReady() {
        return ready && !isDisposed();
    }

    /** Runs the task now when the tab is built, else once it is. */
    public void runWhenReady(Runnable task) {
        if (isReady()) {
            task.run();
        } else {
            whenReady.add(task);
        }
    }

    /** The main window's tool bar and menus follow the tab's state. */
    public void updateActions() {
        refreshActions();
    }

    // connections ----------------------------------------------------------

    /**
     * Opens the saved connection with the id (or takes the open one) on the UI thread and hands it
     * to onConnected; a restored tab's restore ends there. Nothing is called when the id is null; the
     * user is told when the connection is no longer saved or can't be opened.
     *
     * @param role what the connection is for, e.g. "target", used in messages
     */
    public void connect(UUID id, Consumer<Connection> onConnected, String role) {
        if (id == null) {
            return;
        }
        getDisplay().asyncExec(() -> {
            restoring = false;
            if (isDisposed()) {
                return;
            }
            if (ConnectionManager.getInstance().getConnection(id) == null) {
                MessageDialogs.showWarning(getShell(), ConnectionMessages.notFoundMessage(role),
                        ConnectionMessages.missingSavedMessage(role));
                return;
            }
            Connection connection = null;
            try {
                connection = AppWindow.getInstance().getMongoApp().findConnection(id, true);
            } catch (RuntimeException e) {
                Logger.warn(e, "Could not open the {} connection {}", role, id);
            }
            if (isDisposed()) {
                return;
            }
            if (connection == null) {
                MessageDialogs.showWarning(getShell(), ConnectionMessages.openFailedMessage(role),
                        ConnectionMessages.reopenFailedMessage(role));
                return;
            }
            onConnected.accept(connection);
            updateConnectionState();
        });
    }

    /**
     * Reconnects the connection whose id the restored state saved under "&lt;role&gt;ConnectionId"
     * (or the tab's connection id); with none saved, the restore ends at once.
     */
    public void restoreConnection(TabDescriptorBase state, Consumer<Connection> onConnected, String role) {
        Object saved = state == null ? null : state.get(role + "ConnectionId");
        if (saved == null && state != null) {
            saved = state.get("connectionId");
        }
        if (saved == null) {
            restoring = false;
            return;
        }
        connect(saved instanceof UUID id ? id : UUID.fromString(saved.toString()), onConnected, role);
    }

    // saved state ----------------------------------------------------------

    /** Writes what every connection tab saves: its connection. */
    public void saveBaseState(TabDescriptorBase state) {
        saveState(state);
    }

    /**
     * Registers a control whose value (check state, text, selected item) is saved with the tab and
     * put back when the tab is restored.
     */
    public void registerControl(Control control, String name) {
        controls.put(name, control);
        if (restoredState != null) {
            applyControlState(name, control);
        }
    }

    /**
     * Marks the tab as being restored from the state that is now being restored, and puts the saved
     * values back into the controls registered so far.
     */
    public void prepareRestore() {
        beginRestore();
        restoredState = Persistable.current();
        if (restoredState != null) {
            controls.forEach(this::applyControlState);
        }
    }

    public void saveControlStates(TabDescriptorBase state) {
        Map<String, Object> values = new LinkedHashMap<>();
        controls.forEach((name, control) -> {
            if (control.isDisposed()) {
                return;
            }
            if (control instanceof Button button) {
                values.put(name, button.getSelection());
            } else if (control instanceof Combo combo) {
                values.put(name, combo.getText());
            } else if (control instanceof Text text) {
                values.put(name, text.getText());
            }
        });
        state.put(CONTROLS_KEY, values);
    }

    private void applyControlState(String name, Control control) {
        Object values = restoredState.get(CONTROLS_KEY);
        if (!(values instanceof Map<?, ?> map) || !map.containsKey(name) || control.isDisposed()) {
            return;
        }
        Object value = map.get(name);
        if (control instanceof Button button && value instanceof Boolean selected) {
            button.setSelection(selected);
        } else if (control instanceof Combo combo && value != null) {
            int index = combo.indexOf(value.toString());
            if (index >= 0) {
                combo.select(index);
            } else {
                combo.setText(value.toString());
            }
        } else if (control instanceof Text text && value != null) {
            text.setText(value.toString());
        }
    }

    // closing --------------------------------------------------------------

    /**
     * Unsaved when the task editor's support says so.
     */
    @Override
    public boolean isUnsaved() {
        if (this instanceof TaskEditor editor) {
            TaskEditorSupport support = editor.getTaskSupport();
            return support != null && support.isDirty();
        }
        return false;
    }

    /**
     * True when there is nothing unsaved or the user agrees to drop the changes.
     */
    public boolean confirmDiscard() {
        return !isUnsaved() || MessageDialog.openQuestion(getShell(), "Discard Changes",
                "'" + getDisplayName() + "' has unsaved changes. Close it and discard them?");
    }

    @Override
    public boolean confirmClose() {
        return confirmDiscard();
    }
}
