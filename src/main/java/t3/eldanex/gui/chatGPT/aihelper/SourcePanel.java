/*
 * Shows, in a label beside a cog-wheel tool button, the collections the helper's questions are
 * about, and lets the user replace them through a CollectionSelectDialog opened for the current
 * connection. The list of TaskPanelBase entries lives in this panel and is handed out live. Every
 * change made through the dialog is followed by load(), then onCollectionsChanged, then onChange.
 * getSelection reports the first collection of that list, or the database and collection last
 * passed to setSelection when the list is empty.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.connman.Connection;
import t3.utils.export.ImportDescriptor;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * The in-tab AI helper's source bar: which collections the questions are about, with a button to pick other
 * collections of the same connection.
 */
class SourcePanel extends Composite {
    private final Object caller;
    private final Runnable onChange;
    private final Runnable onCollectionsChanged;
    private final List<TaskPanelBase> collections = new ArrayList<>();
    private final Label label;
    private Connection connection;
    private UUID conversationId;
    private String database;
    private String collection;

    SourcePanel(Composite parent, Object caller, Connection connection, Runnable onChange, Runnable onCollectionsChanged) {
        super(parent, SWT.NONE);
        this.caller = caller;
        this.connection = connection;
        this.onChange = onChange;
        this.onCollectionsChanged = onCollectionsChanged;
        // Two columns: the label takes the spare width, and the tool bar sits at its right.
        setLayout(GridLayoutBuilder.create().columns(2).margins(5, 2).build());
        label = new Label(this, SWT.NONE);
        label.setLayoutData(GridDataBuilder.create().grab(true, false).align(SWT.FILL, SWT.CENTER).build());
        ToolBar bar = new ToolBar(this, SWT.FLAT);
        ToolItem pick = new ToolItem(bar, SWT.PUSH);
        pick.setImage(IconRegistry.get(IconKey.CogWheel));
        pick.setToolTipText("Choose the collections the AI Helper uses");
        pick.addListener(SWT.Selection, e -> pickCollections());
        // Runs after the label is created; with the list still empty it shows "No collection
        // selected".
        load();
    }

    /** The collections questions are about; changes to the list take effect at the next scan. */
    List<TaskPanelBase> getCollections() {
        return collections;
    }

    void setConversationId(UUID conversationId) {
        this.conversationId = conversationId;
    }

    UUID getConversationId() {
        return conversationId;
    }

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    /** The tab's own connection, database and collection. */
    void setSelection(Connection connection, String database, String collection) {
        this.connection = connection;
        this.database = database;
        this.collection = collection;
        load();
    }

    /** The source shown: the connection, and the first collection's database and collection. */
    ImportDescriptor getSelection() {
        // Values are read now, so the returned descriptor keeps them even if the list or the
        // connection changes later.
        String source = connection != null ? connection.getDisplayName() : null;
        TaskPanelBase first = collections.isEmpty() ? null : collections.get(0);
        String db = first != null ? first.getDatabase() : database;
        String coll = first != null ? first.getCollection() : collection;
        return new ImportDescriptor() {
            @Override
            public String getSource() {
                return source;
            }

            @Override
            public String getDatabase() {
                return db;
            }

            @Override
            public String getCollection() {
                return coll;
            }
        };
    }

    /** Shows the collections in use. */
    void load() {
        // Returns quietly once the label is disposed, since SWT rejects calls on a disposed
        // widget.
        if (SwtUtils.isDisposed(label)) {
            return;
        }
        String names = collections.stream().map(TaskPanelBase::getLabel).collect(Collectors.joining(", "));
        label.setText(names.isEmpty() ? "No collection selected" : "Collections: " + names);
        // The tooltip repeats the full text, so the whole list stays readable even when the label
        // is too narrow to show it.
        label.setToolTipText(label.getText());
        // Lays out again because the new text can change the label's preferred size.
        layout(true);
    }

    private void pickCollections() {
        // The dialog is opened for the connection's id, or the conversation id when there is no
        // connection; with neither, the button does nothing.
        UUID connectionId = connection != null ? connection.getId() : conversationId;
        if (connectionId == null) {
            return;
        }
        // The dialog gets a copy of the list, so changes it makes to its list don't reach this
        // panel's list.
        CollectionSelectDialog dialog = new CollectionSelectDialog(getShell(), connectionId, new ArrayList<>(collections));
        // Any other return value of open(), or an empty choice, keeps the current collections
        // unchanged.
        if (dialog.open() != 16 || dialog.getSelectedResults().isEmpty()) {
            return;
        }
        // The choice replaces the list in the dialog's order; each result must be a TaskPanelBase
        // or the cast fails.
        collections.clear();
        for (Object selected : dialog.getSelectedResults()) {
            collections.add((TaskPanelBase) selected);
        }
        // The label is updated before the callbacks run, so they see the panel already showing the
        // new collections.
        load();
        onCollectionsChanged.run();
        onChange.run();
    }

    Object getCaller() {
        return caller;
    }
}
