package t3.eldanex.gui.sidebar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import app.eldanex.gui.AppWindow;
import app.eldanex.gui.StandInWindow;
import app.explorer.tree.HashedNode;
import sharing.SharedEntity;
import sharing.model.FolderRepository;
import standin.sharing.TeamSharingStandIn;
import t3.access.SessionManager;
import t3.common.auth.model.AuthToken;
import t3.common.core.team.EldeRexService;
import t3.common.core.team.EldeRexService.TeamConnection;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.store.FolderRegistry;
import t3.sharing.ShareEntry;
import t3.sharing.TreeSectionBuilder;
import t3.sharing.ui.InviteReviewDialog;
import t3.utils.gui.account.session.provider.InfoProviderRegistry;
import t3.eldanex.gui.bookmark.SourceKind;

/**
 * Issue 28, job 1, from the dialogs the program opens once the Team Sharing checks have passed (the licence feature
 * and sign-in stay in force: the test begins behind them with a session it sets up): the My Resources pane's
 * "Add a new shared folder" button runs the share folder wizard (name, invite, copy a connection and a query);
 * "Review invites" accepts one invitation and declines another; "Manage access and invite members" changes a
 * member's role.
 */
class TeamSharingDialogsTest {

    /**
     * Started once in start() and closed in stop(); the folders and sessions it holds are shared
     * by all tests, which is why each test uses its own folder names.
     */
    private static TeamSharingStandIn sharing;
    private static StandInWindow w;

    @BeforeAll
    static void start() throws Exception {
        StandInWindow.useTempHome();
        sharing = TeamSharingStandIn.start(0);
        System.setProperty("3t.teamSharing.api_url", sharing.getApiUrl());
        System.setProperty("3t.teamSharing.notification_url", sharing.getNotificationUrl());
        w = StandInWindow.open();
    }

    @AfterAll
    static void stop() {
        w.close();
        sharing.close();
    }

    @AfterEach
    void signOut() {
        // Clearing the token signs out, which, as the sign-out test shows, also drops the
        // team-sharing connection.
        SessionManager.getInstance().setToken(null);
    }

    /** Signs in as the user, as a sign-in would leave the session (sign-in itself stays refused). */
    private static void session(String email) {
        // Builds a token valid for one hour and signed with a fixed test key, carrying the email
        // as subject and as a claim, plus given and family names.
        String jwt = JWT.create().withSubject(email).withClaim("email", email).withClaim("given_name", "Ada")
                .withClaim("family_name", "Lovelace").withExpiresAt(Instant.now().plusSeconds(3600))
                .sign(Algorithm.HMAC256("test-session"));
        sharing.sessions().register(jwt, email, email);
        SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
    }

    private static TeamSharingStandIn.Folder held(String name) {
        return sharing.getFolders().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    private static ToolItem toolItem(Shell shell, String text) {
        // Compares texts with '&' mnemonic markers removed, so "Invite person" matches "&Invite
        // person"; it first finds the toolbar holding such an item, then the item itself.
        ToolBar bar = StandInWindow.find(shell, ToolBar.class,
                b -> Arrays.stream(b.getItems()).anyMatch(i -> i.getText().replace("&", "").equals(text)));
        return Arrays.stream(bar.getItems()).filter(i -> i.getText().replace("&", "").equals(text)).findFirst()
                .orElseThrow();
    }

    /** Checks the resource of that name in the wizard's page, as a click on its box does. */
    private static void check(Shell wizard, String name) {
        TreeItem item = null;
        // Walks the wizard's trees in order, searching only the CHECK-style ones, and stops at the
        // first that contains the name at any depth.
        for (int i = 0; item == null && StandInWindow.nth(wizard, Tree.class, i) != null; i++) {
            Tree tree = StandInWindow.nth(wizard, Tree.class, i);
            if ((tree.getStyle() & SWT.CHECK) != 0) {
                item = find(tree.getItems(), name);
            }
        }
        assertNotNull(item, "no resource " + name);
        // setChecked does not fire listeners in SWT, so a Selection event with detail CHECK is
        // sent, as a real click on the box would send.
        item.setChecked(true);
        Event click = new Event();
        click.item = item;
        click.detail = SWT.CHECK;
        item.getParent().notifyListeners(SWT.Selection, click);
    }

    /**
     * Depth-first search through the items and their descendants by text; returns null when
     * nothing at any depth matches.
     */
    private static TreeItem find(TreeItem[] items, String name) {
        for (TreeItem item : items) {
            TreeItem found = item.getText().equals(name) ? item : find(item.getItems(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the cell of the row in the column, as the mouse does. */
    private static void click(Tree tree, TreeItem row, int column) {
        // The press is aimed at the centre of the cell so it falls inside the chosen column:
        // bounds with x 100 and width 40 give x 120.
        Rectangle cell = row.getBounds(column);
        // the press selects the row first
        tree.setSelection(row);
        tree.notifyListeners(SWT.Selection, new Event());
        Event down = new Event();
        down.button = 1;
        down.x = cell.x + cell.width / 2;
        down.y = cell.y + cell.height / 2;
        // Down and up share one event with button 1, as a left click does.
        tree.notifyListeners(SWT.MouseDown, down);
        tree.notifyListeners(SWT.MouseUp, down);
    }

    @Test
    void shareFolderWizardCreatesTheFolderWithAnInviteeAConnectionAndAQuery() {
        session("ada@example.org");
        // A saved query is created first so the wizard's resource page has it to offer.
        SavedQuery query = FolderRegistry.newQuery("db.getCollection(\"orders\").find({\"qty\": 2})",
                SourceKind.COLLECTION.getTypeId(), Instant.now());
        query.setName("Orders of two");
        assertTrue(FolderRegistry.save(query, false));
        ResourcesPane pane = StandInWindow.find(w.shell, ResourcesPane.class, p -> true);

        // The help listener is what the pane's add-folder button runs; the handler receives the
        // wizard and goes through both of its pages.
        List<String> seen = w.withDialogs(() -> new ResourcePaneHelpListener(pane).widgetSelected(null), wizard -> {
            // The first Text holds the folder name and the Combo the invitee's email; pressing
            // Invite person adds the typed address before the wizard moves on.
            StandInWindow.find(wizard, Text.class, t -> true).setText("Team");
            Combo email = StandInWindow.find(wizard, Combo.class, c -> true);
            email.setText("bob@example.org");
            toolItem(wizard, "Invite person").notifyListeners(SWT.Selection, new Event());
            StandInWindow.press(wizard, "Next >");
            // The connection is listed under its display name and the query under the name set
            // above.
            check(wizard, w.connection.getDisplayName());
            check(wizard, "Orders of two");
            StandInWindow.press(wizard, "Create");
        });

        assertTrue(seen.get(0).startsWith("New Shared Folder"), seen.toString());
        TeamSharingStandIn.Folder folder = held("Team");
        assertNotNull(folder, "the stand-in holds no folder: " + seen);
        assertEquals(Map.of("ada@example.org", "ADMIN", "bob@example.org", "READONLY?"), folder.getMembers());
        // Resources are compared as typeId:name pairs, sorted so that their order does not matter.
        assertEquals(List.of("collection-query:Orders of two", "connection:" + w.connection.getDisplayName()),
                folder.getResources().stream().map(r -> r.getTypeId() + ":" + r.getName()).sorted().toList());
    }

    @Test
    void reviewInvitesAcceptsOneAndDeclinesAnother() {
        session("ada@example.org");
        // Both folders are created while signed in as the owner, and each invites the same second
        // user with a different role.
        FolderRepository.createFolder("Join me", List.of(new ShareEntry("carl@example.org", TreeSectionBuilder.READWRITE)));
        FolderRepository.createFolder("Not for me", List.of(new ShareEntry("carl@example.org", TreeSectionBuilder.READONLY)));
        // Switching the session makes the second user the one who reviews the invites.
        session("carl@example.org");

        w.withDialogs(() -> new InviteReviewDialog(AppWindow.getShell()).open(), dialog -> {
            Tree tree = StandInWindow.find(dialog, Tree.class, t -> true);
            // The rows may fill in after the dialog opens, so up to five seconds is allowed for
            // both invitations.
            assertTrue(w.waitFor(() -> tree.getItemCount() == 2, 5_000));
            TreeItem join = Arrays.stream(tree.getItems()).filter(i -> i.getText(0).contains("Join me")).findFirst()
                    .orElseThrow(() -> new AssertionError(Arrays.toString(tree.getItems())));
            // A click in column 1 of a row accepts its invitation, and the row is expected to
            // disappear at once.
            click(tree, join, 1);
            assertEquals(1, tree.getItemCount(), "the accepted invitation is still listed");
            // A click in column 2 of the remaining row declines it, which leaves the list empty.
            click(tree, tree.getItem(0), 2);
            assertEquals(0, tree.getItemCount(), "the declined invitation is still listed");
            StandInWindow.press(dialog, "Close");
        });

        assertEquals(List.of("Join me"), FolderRepository.getSharedFolders().stream().map(f -> f.folder.getName()).toList());
        assertEquals("READWRITE", held("Join me").getMembers().get("carl@example.org"));
        assertTrue(!held("Not for me").getMembers().containsKey("carl@example.org"));
    }

    @Test
    void manageAccessChangesAMembersRole() {
        session("ada@example.org");
        SharedEntity folder = FolderRepository.createFolder("Roles",
                List.of(new ShareEntry("dan@example.org", TreeSectionBuilder.READONLY)));
        // The folder is looked up again by id from getSharedFolders, and the access dialog is
        // opened on this listed entity.
        SharedEntity mine = FolderRepository.getSharedFolders().stream().map(f -> f.folder)
                .filter(f -> f.getId().equals(folder.getId())).findFirst().orElseThrow();

        // openFolderAccess gets a HashedNode of the folder with a null second argument; the
        // handler drives the access wizard.
        w.withDialogs(() -> pane().tree.openFolderAccess(new HashedNode(mine, null)), wizard -> {
            Tree tree = StandInWindow.find(wizard, Tree.class, t -> true);
            // Two rows are expected, the creator and the invited member, with up to 15 seconds to
            // appear.
            assertTrue(w.waitFor(() -> tree.getItemCount() == 2, 15_000), "the members were not listed");
            // Rows are matched on all their column texts joined together, so no column index is
            // assumed for the email.
            TreeItem dan = Arrays.stream(tree.getItems()).filter(i -> Arrays.toString(rowTexts(tree, i)).contains("dan@"))
                    .findFirst().orElseThrow();
            tree.setSelection(dan);
            tree.notifyListeners(SWT.Selection, new Event());
            Menu menu = tree.getMenu();
            // Show is fired before the items are read, as opening the context menu would do.
            menu.notifyListeners(SWT.Show, new Event());
            // Menu texts keep their '&' markers, so the exact strings are matched.
            MenuItem change = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals("&Change access level"))
                    .findFirst().orElseThrow();
            MenuItem canEdit = Arrays.stream(change.getMenu().getItems()).filter(i -> i.getText().equals("&Can edit"))
                    .findFirst().orElseThrow();
            canEdit.notifyListeners(SWT.Selection, new Event());
            StandInWindow.press(wizard, "Finish");
        });

        assertEquals("READWRITE?", held("Roles").getMembers().get("dan@example.org"));
    }

    /** Issue 62: the only active admin cannot revoke their own access while the other admin is still invited. */
    @Test
    void manageAccessKeepsTheLastActiveAdmin() {
        session("ada@example.org");
        SharedEntity folder = FolderRepository.createFolder("Admins",
                List.of(new ShareEntry("eve@example.org", TreeSectionBuilder.ADMIN)));
        SharedEntity mine = FolderRepository.getSharedFolders().stream().map(f -> f.folder)
                .filter(f -> f.getId().equals(folder.getId())).findFirst().orElseThrow();

        // A one-slot array carries the menu texts out of the handler; null afterwards means the
        // menu was never reached.
        String[] items = {null};
        w.withDialogs(() -> pane().tree.openFolderAccess(new HashedNode(mine, null)), wizard -> {
            Tree tree = StandInWindow.find(wizard, Tree.class, t -> true);
            w.waitFor(() -> tree.getItemCount() == 2, 15_000);
            TreeItem ada = Arrays.stream(tree.getItems()).filter(i -> Arrays.toString(rowTexts(tree, i)).contains("ada@"))
                    .findFirst().orElseThrow();
            tree.setSelection(ada);
            tree.notifyListeners(SWT.Selection, new Event());
            Menu menu = tree.getMenu();
            menu.notifyListeners(SWT.Show, new Event());
            // The menu's item texts are joined into one string so the check below can search it.
            items[0] = Arrays.toString(Arrays.stream(menu.getItems()).map(MenuItem::getText).toArray());
            StandInWindow.press(wizard, "Cancel");
        });
        assertNotNull(items[0], "the access menu was not shown");
        // Revoke access must be absent from the creator's own menu.
        assertFalse(items[0].contains("Revoke access"), items[0]);
    }

    /**
     * A session sets the team-sharing connection that FeatureFlag.TEAM_SHARING needs (with the licensed feature, which
     * stays in force), on the configured API; sign-out clears it.
     */
    @Test
    void sessionSetsTheTeamSharingConnectionAndSignOutClearsIt() {
        session("ada@example.org");
        // Signing in alone, without opening any dialog, is enough for a connection to exist.
        TeamConnection connection = EldeRexService.getInstance().getConnection();
        assertTrue(connection != null && connection.isEnabled(), "no team-sharing connection for the session");
        // The connection uses the API URL set in start().
        assertEquals(sharing.getApiUrl(), connection.apiUrl());
        // Signing out through the provider must clear the connection.
        InfoProviderRegistry.getProvider().logUserOut();
        assertNull(EldeRexService.getInstance().getConnection(), "kept after sign-out");
    }

    @Test
    void expiredSessionSetsNoTeamSharingConnection() {
        String jwt = JWT.create().withSubject("ada@example.org").withExpiresAt(Instant.now().minusSeconds(60))
                .sign(Algorithm.HMAC256("test-session"));
        SessionManager.getInstance().setToken(new AuthToken(jwt, "refresh", 3600));
        // SessionManager treats it as unauthenticated, and no connection may be created from it.
        assertTrue(!SessionManager.getInstance().isAuthenticated());
        assertNull(EldeRexService.getInstance().getConnection(), "an expired session turned team sharing on");
    }

    private static ResourcesPane pane() {
        return StandInWindow.find(w.shell, ResourcesPane.class, p -> true);
    }

    private static String[] rowTexts(Tree tree, TreeItem item) {
        // Keeps at least one slot, because a tree with no columns still has text at index 0;
        // otherwise there is one slot per column.
        String[] texts = new String[Math.max(1, tree.getColumnCount())];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = item.getText(i);
        }
        return texts;
    }
}
