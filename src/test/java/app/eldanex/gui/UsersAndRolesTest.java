/*
 * Exercises user and role management of a database through the window. After the database is
 * selected, the test presses the buttons of the users tab and the roles panel and answers the
 * dialogs they open. Every result is checked against the server with the usersInfo and rolesInfo
 * commands, not only against the widgets. Each test opens its own window and first inserts a
 * document so the database exists on the server. granting answers the Grant Roles dialog by
 * ticking rows through check, and serverRoles turns usersInfo output into role@db strings for
 * comparison.
 */
package app.eldanex.gui;

import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.nth;
import static app.eldanex.gui.StandInWindow.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import t3.eldanex.gui.users.UsersPanel;
import t3.eldanex.gui.users.UsersTab;

/** Issue 27: Manage Users and Manage Roles from the database menu, against the MongoDB stand-in. */
class UsersAndRolesTest {

    @BeforeAll
    static void home() throws Exception {
        StandInWindow.useTempHome();
    }

    /**
     * Manage Users: add a user with two roles granted in the dialog, then revoke one in the tab; Edit User in another
     * users tab of the database then edits the user as the server holds it.
     */
    @Test
    void addUserWithTwoRolesThenRevokeOne() {
        try (StandInWindow w = StandInWindow.open()) {
            w.connection.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            w.selectDatabase("shop");
            UsersTab tab = w.window.getEditorPanel();
            assertNotNull(tab);
            Tree tree = nth(tab, Tree.class, 0);

            // The first answer fills name and password in the add dialog, and its Grant Roles...
            // button opens the dialog that the granting answer handles; Add is pressed after that.
            w.withDialogs(() -> invoke(tab, "addUser"), dialog -> {
                nth(dialog, Text.class, 0).setText("alice");
                nth(dialog, Text.class, 1).setText("secret");
                press(dialog, "Grant Roles...");
                press(dialog, "Add");
            }, granting(w, "read", "dbAdmin"));
            // The roles are read back from the server right after the dialog, so they are checked
            // as stored, not as the tab shows them.
            assertEquals(Set.of("read@shop", "dbAdmin@shop"), serverRoles(w, "alice"));
            // waitFor returns whether the condition held within the time, here 3000 ms, and
            // assertTrue checks that.
            assertTrue(w.waitFor(() -> tree.getItemCount() == 1, 3000));

            // The second users tab must also list the new user before its copy of the user is
            // edited further down.
            UsersTab other = w.window.getEditorPanel();
            Tree otherTree = nth(other, Tree.class, 0);
            assertTrue(w.waitFor(() -> otherTree.getItemCount() == 1, 3000));

            TreeItem user = tree.getItem(0);
            StandInWindow.expand(user);
            // Role children of a user read 'role @ db', with spaces, unlike the role@db strings
            // that serverRoles builds.
            TreeItem read = List.of(user.getItems()).stream().filter(i -> i.getText().equals("read @ shop")).findFirst()
                    .orElseThrow();
            tree.setSelection(read);
            // Revoking asks for a confirmation, answered Yes; the server is then polled until only
            // dbAdmin is left.
            w.withDialogs(() -> invoke(tab, "revokeRoles"), confirm -> press(confirm, "Yes"));
            assertTrue(w.waitFor(() -> serverRoles(w, "alice").equals(Set.of("dbAdmin@shop")), 3000));

            // Edit User in another users tab of the database after the revoke: granting a role keeps the revoked one off
            StandInWindow.expand(otherTree.getItem(0));
            // A single child shows the other tab has reloaded the user after the revoke, so the
            // edit below starts from the server's state.
            assertTrue(w.waitFor(() -> otherTree.getItem(0).getItemCount() == 1, 3000), "the other tab shows the revoked role");
            otherTree.setSelection(otherTree.getItem(0));
            // Granting readWrite and saving must leave the revoked read role off, so the expected
            // set holds only dbAdmin and readWrite.
            w.withDialogs(() -> press(other, "Edit..."), dialog -> {
                press(dialog, "Grant Roles...");
                press(dialog, "Save");
            }, granting(w, "readWrite"));
            assertEquals(Set.of("dbAdmin@shop", "readWrite@shop"), serverRoles(w, "alice"));
        }
    }

    /** A user with an empty name is refused before anything is sent to the server. */
    @Test
    void emptyUserNameIsRefused() {
        try (StandInWindow w = StandInWindow.open()) {
            w.connection.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            w.selectDatabase("shop");
            UsersTab tab = w.window.getEditorPanel();
            // Only the password, the second Text, is filled and the name stays empty; withDialogs
            // returns the descriptions of the dialogs it saw, and the refusal message is looked
            // for among them before Cancel closes the add dialog.
            List<String> seen = w.withDialogs(() -> invoke(tab, "addUser"), dialog -> {
                nth(dialog, Text.class, 1).setText("secret");
                press(dialog, "Add");
                press(dialog, "Cancel");
            });
            assertTrue(seen.stream().anyMatch(s -> s.contains("The user name must not be empty.")), seen.toString());
            // An empty usersInfo list shows the refusal came before any user was created.
            assertEquals(0, usersOf(w).size());
        }
    }

    /** Manage Roles: create a role with a find privilege, then grant it to a user in the users tab. */
    @Test
    void createRoleWithFindPrivilegeAndGrantIt() {
        try (StandInWindow w = StandInWindow.open()) {
            w.connection.getDatabase("shop").getCollection("orders").insertOne(new Document("n", 1));
            // The user who gets the role is made directly with createUser and no roles, so the
            // only role it ends with is the one granted through the tab.
            w.connection.getDatabase("shop").runCommand(new Document("createUser", "bob").append("pwd", "pw")
                    .append("roles", List.of()));
            w.selectDatabase("shop");
            UsersPanel roles = w.window.getResultPanel();
            assertNotNull(roles);
            // The first Text takes the role name and the second the collection, and pressing find
            // picks the privilege's action.
            w.withDialogs(() -> press(roles, "Create Role..."), dialog -> {
                nth(dialog, Text.class, 0).setText("orderReader");
                nth(dialog, Text.class, 1).setText("orders");
                press(dialog, "find");
                press(dialog, "Create");
            });
            // rolesInfo with showPrivileges returns the stored privileges; the one expected is
            // find on shop.orders.
            Document role = w.connection.getDatabase("shop").runCommand(new Document("rolesInfo", "orderReader")
                    .append("showPrivileges", true)).getList("roles", Document.class).get(0);
            Document privilege = role.getList("privileges", Document.class).get(0);
            assertEquals(new Document("db", "shop").append("collection", "orders"), privilege.get("resource"));
            assertEquals(List.of("find"), privilege.getList("actions", String.class));
            Table table = nth(roles, Table.class, 0);
            // The count label reading '1 roles' shows the table has reloaded, and after that its
            // first row can be read.
            assertTrue(w.waitFor(() -> find(roles, Label.class, l -> l.getText().equals("1 roles")) != null, 3000));
            assertEquals("orderReader", table.getItem(0).getText(0));

            UsersTab tab = w.window.getEditorPanel();
            Tree tree = nth(tab, Tree.class, 0);
            assertTrue(w.waitFor(() -> tree.getItemCount() == 1, 3000));
            tree.setSelection(tree.getItem(0));
            // With the user selected, granting ticks the new role in the Grant Roles dialog.
            w.withDialogs(() -> invoke(tab, "grantRoles"), granting(w, "orderReader"));
            assertTrue(w.waitFor(() -> serverRoles(w, "bob").equals(Set.of("orderReader@shop")), 3000));
        }
    }

    /** Filter by role lists only the users holding the role; a user the server refuses keeps the dialog open. */
    @Test
    void roleFilterAndServerRefusal() {
        try (StandInWindow w = StandInWindow.open()) {
            var shop = w.connection.getDatabase("shop");
            shop.getCollection("orders").insertOne(new Document("n", 1));
            // Two users holding one different role each give the filter two role entries.
            shop.runCommand(new Document("createUser", "alice").append("pwd", "pw").append("roles", List.of("read")));
            shop.runCommand(new Document("createUser", "bob").append("pwd", "pw").append("roles", List.of("dbAdmin")));
            w.selectDatabase("shop");
            UsersTab tab = w.window.getEditorPanel();
            Tree tree = nth(tab, Tree.class, 0);
            assertTrue(w.waitFor(() -> tree.getItemCount() == 2, 3000));
            Combo filter = nth(tab, Combo.class, 0);
            // The filter lists <any> first, then each held role as 'role @ db'.
            assertEquals(List.of("<any>", "dbAdmin @ shop", "read @ shop"), List.of(filter.getItems()));
            filter.select(filter.indexOf("read @ shop"));
            // Combo.select sends no Selection event, so the event is sent by hand to make the tab
            // apply the filter.
            filter.notifyListeners(SWT.Selection, new Event());
            assertEquals(1, tree.getItemCount());
            assertEquals("alice", tree.getItem(0).getText());

            boolean[] stillOpen = {false};
            // Adding a second user with an existing name is refused by the server; stillOpen
            // records whether the add dialog survived the refusal, before Cancel closes it.
            List<String> seen = w.withDialogs(() -> invoke(tab, "addUser"), dialog -> {
                nth(dialog, Text.class, 0).setText("bob");
                nth(dialog, Text.class, 1).setText("other");
                press(dialog, "Add");
                stillOpen[0] = !dialog.isDisposed();
                press(dialog, "Cancel");
            });
            assertTrue(stillOpen[0]);
            assertTrue(seen.stream().anyMatch(d -> d.contains("The server refused the user:")), seen.toString());
            // The refused add left the existing user's roles untouched.
            assertEquals(Set.of("dbAdmin@shop"), serverRoles(w, "bob"));
        }
    }

    /** A user added while the role filter would hide it is listed and selected: the filter goes back to <any>. */
    @Test
    void userAddedUnderARoleFilterIsListed() {
        try (StandInWindow w = StandInWindow.open()) {
            var shop = w.connection.getDatabase("shop");
            shop.getCollection("orders").insertOne(new Document("n", 1));
            shop.runCommand(new Document("createUser", "alice").append("pwd", "pw").append("roles", List.of("read")));
            w.selectDatabase("shop");
            UsersTab tab = w.window.getEditorPanel();
            Tree tree = nth(tab, Tree.class, 0);
            assertTrue(w.waitFor(() -> tree.getItemCount() == 1, 3000));
            Combo filter = nth(tab, Combo.class, 0);
            // A filter on read would hide a new user that has no roles.
            filter.select(filter.indexOf("read @ shop"));
            filter.notifyListeners(SWT.Selection, new Event());

            w.withDialogs(() -> invoke(tab, "addUser"), dialog -> {
                nth(dialog, Text.class, 0).setText("carol");
                nth(dialog, Text.class, 1).setText("secret");
                press(dialog, "Add");
            });
            // The new user must be listed and selected after the filter falls back to <any>.
            assertEquals(Set.of("alice", "carol"), List.of(tree.getItems()).stream().map(TreeItem::getText).collect(Collectors.toSet()));
            assertEquals("<any>", filter.getText());
            assertEquals(List.of("carol"), List.of(tree.getSelection()).stream().map(TreeItem::getText).toList());
        }
    }

    /**
     * Paste onto a user of the same name: under another name, then (another paste) back from "another name" to
     * Overwrite, which replaces the existing user.
     */
    @Test
    void pasteOntoAnExistingUserRenamesOrOverwrites() {
        try (StandInWindow w = StandInWindow.open()) {
            var shop = w.connection.getDatabase("shop");
            shop.getCollection("orders").insertOne(new Document("n", 1));
            shop.runCommand(new Document("createUser", "alice").append("pwd", "pw").append("roles", List.of("read")));
            w.selectDatabase("shop");
            UsersTab tab = w.window.getEditorPanel();
            Tree tree = nth(tab, Tree.class, 0);
            assertTrue(w.waitFor(() -> tree.getItemCount() == 1, 3000));
            // The one copy taken here serves both pastes below, and it keeps the read role the
            // user had when copied.
            tree.setSelection(tree.getItem(0));
            StandInWindow.contextMenu(tree, "Copy");

            // Pasting onto a user of the same name opens a problems dialog and then a
            // confirmation. Choosing another name enables the first Text, and the second Text
            // takes the new password. The test never types a name, so the copy's name checked
            // below is the one the dialog proposes.
            w.answering(() -> StandInWindow.contextMenu(tree, "Paste"), problems -> {
                press(problems, "Paste under another name:");
                assertTrue(nth(problems, Text.class, 0).isEnabled());
                nth(problems, Text.class, 1).setText("pw2");
                press(problems, "OK");
            }, confirm -> press(confirm, "OK"));
            // The renamed copy carries the copied roles.
            assertEquals(Set.of("read@shop"), serverRoles(w, "alice_copy"));

            // Taking read away from the original on the server makes the overwrite visible,
            // because only a replaced user gets read back.
            shop.runCommand(new Document("revokeRolesFromUser", "alice").append("roles", List.of("read")));
            w.answering(() -> StandInWindow.contextMenu(tree, "Paste"), problems -> {
                press(problems, "Paste under another name:");
                // Switching to Overwrite disables the name field again.
                press(problems, "Overwrite the existing user");
                assertTrue(!nth(problems, Text.class, 0).isEnabled());
                press(problems, "OK");
            }, confirm -> press(confirm, "OK"));
            assertEquals(Set.of("read@shop"), serverRoles(w, "alice"));
            // Two users remain: the overwritten original and the renamed copy from the first
            // paste.
            assertEquals(2, usersOf(w).size());
        }
    }

    /** The Grant Roles dialog's answer: checks these roles of shop, then Grant. */
    private static Consumer<Shell> granting(StandInWindow w, String... roles) {
        // Waits up to 5000 ms for the table to fill, then ticks each named role of shop and
        // presses Grant; a role that isn't listed fails inside check.
        return grant -> {
            Table table = nth(grant, Table.class, 0);
            w.waitFor(() -> table.getItemCount() > 0, 5000);
            for (String role : roles) {
                check(table, role, "shop");
            }
            press(grant, "Grant");
        };
    }

    /**
     * Column 0 holds the role name and column 1 its database. Only the first matching row is
     * ticked, and no match raises an AssertionError.
     */
    private static void check(Table table, String role, String database) {
        for (TableItem item : table.getItems()) {
            if (item.getText(0).equals(role) && item.getText(1).equals(database)) {
                item.setChecked(true);
                return;
            }
        }
        throw new AssertionError("No role " + role + "@" + database);
    }

    private static List<Document> usersOf(StandInWindow w) {
        // usersInfo with 1 lists every user of shop together with their roles.
        return w.connection.getDatabase("shop").runCommand(new Document("usersInfo", 1)).getList("users", Document.class);
    }

    private static Set<String> serverRoles(StandInWindow w, String user) {
        // Returns the named user's roles as role@db strings; an unknown user gives an empty set.
        return usersOf(w).stream().filter(u -> user.equals(u.getString("user")))
                .flatMap(u -> u.getList("roles", Document.class).stream())
                .map(r -> r.getString("role") + "@" + r.getString("db")).collect(Collectors.toSet());
    }

    /** The tab's buttons call these package-private actions. */
    private static void invoke(UsersTab tab, String action) {
        // Maps each action name to the label of the button that triggers it; any other name throws
        // IllegalArgumentException.
        press(tab, switch (action) {
            case "addUser" -> "Add...";
            case "revokeRoles" -> "Revoke Role";
            case "grantRoles" -> "Grant Roles...";
            default -> throw new IllegalArgumentException(action);
        });
    }
}
