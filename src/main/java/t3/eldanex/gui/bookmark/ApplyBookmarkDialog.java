/*
 * Lets the user open a saved query: the dialog shows the query's name and kind, fills a target
 * controller with the saved target, and on Open passes the query and the chosen target to
 * openInTab. openInTab connects when the target has a connection id, checks that the target has
 * what the query's kind needs, and opens the matching tab on the active container. Its result is
 * stored in openedIn, which okPressed sets and open() turns into a tab-type ordinal. The dialog
 * closes only once a tab was actually opened, so a missing target or an error leaves it open for
 * another choice.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection;
import sharing.QueryKind;
import t3.eldanex.gui.aggregation.AggregationTab;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.eldanex.gui.queries.QueryDefinition;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryTarget;
import t3.eldanex.gui.query.tabs.DataTab;
import t3.eldanex.gui.sqltab.SqlTab;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.nodes.DocumentLocation;
import t3.utils.swt.tabs.TabContainer;

/**
 * Opens a saved query in a tab of the kind it belongs to (collection, SQL, aggregation or
 * IntelliShell), on its saved target or on one chosen here. {@link #open()} returns the ordinal of
 * the {@link QueryTabType} it was opened in, or -1 when it was not opened.
 */
public class ApplyBookmarkDialog extends Dialog {

    /**
     * Null is allowed; open() then warns and returns -1 without building the dialog, so the other
     * methods can assume it is set.
     */
    private final QueryDefinition definition;
    /**
     * Created in createDialogArea; okPressed reads the chosen target from it, so it exists
     * whenever the Open button does.
     */
    private QueryTargetController targetController;
    /**
     * Stays null until openInTab succeeds; open() reports -1 while it is null.
     */
    private QueryTabType openedIn;

    public ApplyBookmarkDialog(Shell parentShell, QueryDefinition definition) {
        super(parentShell);
        this.definition = definition;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Open " + (definition == null ? "saved query" : definition.getName()));
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(new GridLayout(2, false));
        new Label(area, SWT.NONE).setText("Query:");
        Label name = new Label(area, SWT.NONE);
        // definition cannot be null here, because open() stops earlier in that case.
        name.setText(definition.getName() + " (" + definition.getKind().getDescription() + ")");
        new Label(area, SWT.NONE).setText("Target:");
        Composite targetHost = new Composite(area, SWT.NONE);
        targetHost.setLayout(new GridLayout(1, false));
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // Asks for a width of 420 pixels for the target area, which still fills its column
        // horizontally.
        data.widthHint = 420;
        targetHost.setLayoutData(data);
        targetController = new QueryTargetController(targetHost, null);
        // The kind of target is derived from the query's kind through targetTypeOf before the
        // saved target is filled in.
        targetController.setTargetType(targetTypeOf(definition.getQuery()));
        targetController.setTarget(definition.getTarget());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "&Open", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void okPressed() {
        // Runtime failures while connecting or opening are logged and shown, and the dialog stays
        // open.
        try {
            openedIn = openInTab(getShell(), definition.getQuery(), targetController.getTarget());
        } catch (RuntimeException e) {
            Logger.error(e, "Opening saved query {} failed", definition.getName());
            MessageDialogs.showThrowableDialog(getShell(), "Opening the query failed", e);
            return;
        }
        // A null result means openInTab has already warned about the target; the dialog stays open
        // so that another target can be chosen.
        if (openedIn != null) {
            super.okPressed();
        }
    }

    /** The ordinal of the tab type the query was opened in, or -1. */
    @Override
    public int open() {
        // Returns -1 without creating the dialog.
        if (definition == null) {
            MessageDialogs.showWarningMessage(getParentShell(), "Open saved query", "Please select a saved query to open.");
            return -1;
        }
        // Only OK with an opened tab gives an ordinal; cancelling or closing the window returns
        // -1.
        return super.open() == Window.OK && openedIn != null ? openedIn.ordinal() : -1;
    }

    /**
     * Maps the saved query's kind to the target kind the controller offers: for example
     * AGGREGATION gives QueryKind.AGGREGATION, while COLLECTION and every other kind fall back to
     * QueryKind.QUERY.
     */
    static QueryKind targetTypeOf(SavedQuery query) {
        return switch (query.getKind()) {
            case SQL -> QueryKind.SQL_QUERY;
            case SCRIPT -> QueryKind.SCRIPT;
            case AGGREGATION -> QueryKind.AGGREGATION;
            default -> QueryKind.QUERY;
        };
    }

    /**
     * Opens the query in a new tab on the target; returns the tab type, or null (after telling the
     * user) when the target does not fit the query.
     */
    static QueryTabType openInTab(Shell shell, SavedQuery query, QueryTarget target) {
        AppWindow window = AppWindow.getInstance();
        // No connection is made when the target or its connection id is missing; the collection,
        // SQL and aggregation cases then warn and return null, while the shell case opens without
        // one.
        Connection connection = target == null || target.getConnectionId() == null ? null
                : window.getMongoApp().connect(target.getConnectionId(), true);
        // New tabs always go into the currently active container.
        TabContainer container = window.getTabFolder().getActiveContainer();
        switch (query.getKind()) {
            case COLLECTION -> {
                // A collection query needs a connection, a database and a collection; if any is
                // missing, a warning is shown and null is returned, which keeps the dialog open.
                if (connection == null || target.getDatabaseName() == null || target.getCollectionName() == null) {
                    MessageDialogs.showWarningMessage(shell, "Select target collection",
                            "Please select the collection the query runs on.");
                    return null;
                }
                DataTab tab = window.openDataTabFlagged(container,
                        new DocumentLocation(connection, target.getDatabaseName(), target.getCollectionName(), null),
                        true, "savedQuery");
                tab.loadQuery(query, true);
                return QueryTabType.COLLECTION_TAB;
            }
            case SQL -> {
                // SQL needs only a database; the collection name may be null and is passed on as
                // it is.
                if (connection == null || target.getDatabaseName() == null) {
                    MessageDialogs.showWarningMessage(shell, "Select target database",
                            "Please select the database or collection the SQL query runs on.");
                    return null;
                }
                SqlTab tab = window.runInDataTab(container,
                        new DocumentLocation(connection, target.getDatabaseName(), target.getCollectionName(), null),
                        "savedQuery");
                tab.applyBookmark(query, false);
                return QueryTabType.SQL_TAB;
            }
            case AGGREGATION -> {
                if (connection == null || target.getDatabaseName() == null || target.getCollectionName() == null) {
                    MessageDialogs.showWarningMessage(shell, "Select target collection",
                            "Please select the collection the aggregation runs on.");
                    return null;
                }
                AggregationTab.open(window, container, connection, target.getDatabaseName(), target.getCollectionName(),
                        "savedQuery").setPipeline(AggregationTab.pipelineOf(query.getQueryText()));
                return QueryTabType.AGGREGATION_EDITOR;
            }
            default -> {
                // Scripts and any other kind open a shell; without a connection both the
                // connection and the database are null, so a target is optional here.
                IntelliShellTab tab = window.openShellOn(container, connection,
                        connection == null ? null : target.getDatabaseName());
                // openShellOn may return null, which is reported as not opened.
                if (tab == null) {
                    return null;
                }
                tab.setScript(query.getQueryText());
                return QueryTabType.INTELLI_SHELL;
            }
        }
    }
}
