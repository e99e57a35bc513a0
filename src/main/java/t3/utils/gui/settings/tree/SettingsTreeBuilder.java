/*
 * Assembles the settings dialog's tree of SettingsNode objects, each pairing a
 * LicenseDialogFeature with a page created on the shared parent Composite. build adds the root
 * nodes in a fixed order and hands grouped sections to private helpers, each returning a parent
 * node whose SettingsPanel gets the same child list as the node. Some nodes are added only when
 * feature flags, licensed features or a found SSH configuration allow it. After the tree is
 * returned, a deferred pass on the UI thread walks every node to register search keywords and
 * initialize its page.
 */
package t3.utils.gui.settings.tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.FeatureFlag;
import app.utils.document.FieldType;
import t3.utils.ssh.SshConfig;
import t3.eldanex.gui.ssh.config.model.SshConfigSource;
import t3.eldanex.gui.ssh.prefs.SshPage;
import t3.utils.settings.AppSettings;
import t3.utils.settings.editor.EditorFontConfig;
import t3.utils.preferences.views.TreeViewSettings;
import t3.utils.gui.dialogs.settings.pages.colors.CategoryLink;
import t3.utils.gui.dialogs.settings.pages.colors.JsonViewType;
import t3.utils.gui.dialogs.settings.pages.colors.ViewConfig;
import t3.utils.gui.auth.prefs.AiHelperPage;
import t3.utils.gui.auth.prefs.AppearancePage;
import t3.utils.gui.auth.prefs.AuthManagerPage;
import t3.utils.gui.auth.prefs.BackgroundOperationsPage;
import t3.utils.gui.auth.prefs.BehaviorPage;
import t3.utils.gui.auth.prefs.CollectionHistoryPage;
import t3.utils.gui.auth.prefs.DataTypeEditorPage;
import t3.utils.gui.auth.prefs.EncryptionSettingsPage;
import t3.utils.gui.auth.prefs.IntelliShellPage;
import t3.utils.gui.auth.prefs.JdbcDriversPage;
import t3.utils.gui.auth.prefs.KeymapPage;
import t3.utils.gui.auth.prefs.LegacyUuidPage;
import t3.utils.gui.auth.prefs.McpPage;
import t3.utils.gui.auth.prefs.MongoDbToolsPage;
import t3.utils.gui.auth.prefs.NotificationsPage;
import t3.utils.gui.auth.prefs.OnlinePage;
import t3.utils.gui.auth.prefs.ProxySettingsPanel;
import t3.utils.gui.auth.prefs.EldeRexPage;

public class SettingsTreeBuilder {

    
    /**
     * Every page is created on parent; consumeAfterHide goes to each group SettingsPanel, while
     * restartSettingsConsumer reaches only the external tools panel.
     */
    public static SettingsTree build(Composite parent, Consumer consumeAfterHide, Consumer<Runnable> restartSettingsConsumer) {
        
        // LinkedHashSet keeps insertion order, so the roots reach SettingsTree in the order they
        // are added below.
        Set<SettingsNode> rootNodes = new LinkedHashSet<>();
        
        rootNodes.add(buildAppearanceAndBehavior(parent, consumeAfterHide));
        rootNodes.add(buildTools(parent, consumeAfterHide));
        rootNodes.add(buildExternalTools(parent, consumeAfterHide, restartSettingsConsumer));

        // The authentication manager and team sharing roots exist only when their feature flags
        // are enabled; the roots after them are added unconditionally.
        if(FeatureFlag.ACCESS_MANAGER.isEnabled()) {
            rootNodes.add(new SettingsNode(
                    LicenseDialogFeature.AUTHENTICATION_MANAGER,
                    new AuthManagerPage(parent)
            ));
        }

        if(FeatureFlag.TEAM_SHARING.isEnabled(true)) {
            rootNodes.add(new SettingsNode(
                    LicenseDialogFeature.TEAM_SHARING,
                    new EldeRexPage(parent)
            ));
        }

        rootNodes.add(new SettingsNode(
                LicenseDialogFeature.COLLECTION_HISTORY,
                new CollectionHistoryPage(parent)
        ));

        rootNodes.add(new SettingsNode(
                LicenseDialogFeature.BACKGROUND_OPERATIONS,
                new BackgroundOperationsPage(parent)
        ));

        rootNodes.add(new SettingsNode(LicenseDialogFeature.KEYMAP, new KeymapPage(parent)));

        rootNodes.add(new SettingsNode(LicenseDialogFeature.ONLINE, new OnlinePage(parent)));

        rootNodes.add(buildAdvancedSettings(parent, consumeAfterHide));


        // The tree is returned before any page is initialized, because the walk below is posted
        // with asyncExec and runs only after the current UI event completes.
        SettingsTree tree = new SettingsTree(rootNodes);

        // Walk all nodes later on the UI thread: register search keywords and initialize each page
        parent.getShell().getDisplay().asyncExec(() -> {
          
            // The deque works as a stack: roots start in their original order and each popped
            // node's children are pushed on the front, giving a depth-first walk. For roots A
            // (children x, y) and B the order is A, y, x, B, since y is pushed last and popped
            // first.
            Deque<SettingsNode> deque = new ArrayDeque<>(rootNodes);
            while(!deque.isEmpty()) {
                SettingsNode node = deque.pop();

                // Search keywords are the lowercased node names and are skipped under a restricted
                // license, but every page is still initialized.
                if(!AppRuntime.getLicenseInfo().isRestricted())
                    tree.addSearchKeyword(node, node.getName().toLowerCase());

                node.getPage().initialize();

                for (SettingsNode child : node.getChildren()) {
                    deque.push(child);
                }
            }
        });
        
        return tree;
    }

    /**
     * Tools has a single IntelliShell child; List.of makes this child list immutable.
     */
    private static SettingsNode buildTools(Composite parent, Consumer consumeAfterHide) {
        List<SettingsNode> children = List.of(
                new SettingsNode(LicenseDialogFeature.INTELLISHELL, new IntelliShellPage(parent))
        );


        return new SettingsNode(LicenseDialogFeature.TOOLS, new SettingsPanel(parent, "Customize the main tools available in " + AppRuntime.getDisplayName() + ", and tailor their features to suit your workflow and needs.", consumeAfterHide, children), children);
    }

    /**
     * All three candidate pages are constructed up front, even though the ROBO branch keeps only
     * one of them.
     */
    private static SettingsNode buildExternalTools(Composite parent, Consumer consumeAfterHide, Consumer restartSettingsConsumer) {
        final SettingsNode mongodbTools = new SettingsNode(LicenseDialogFeature.MONGODB_TOOLS, new MongoDbToolsPage(parent));
        final SettingsNode aiHelper = new SettingsNode(LicenseDialogFeature.AIHELPER, new AiHelperPage(parent));
        final SettingsNode jdbcDrivers = new SettingsNode(LicenseDialogFeature.JDBC_DRIVERS, new JdbcDriversPage(parent));

        final List<SettingsNode> children;
        // With ROBO disabled the children are AI helper, MongoDB tools and JDBC drivers in that
        // order; with it enabled only MongoDB tools remains. Both are copied into an ArrayList
        // because the MCP step may append, and a bare Arrays.asList list is fixed-size and would
        // throw UnsupportedOperationException on add.
        if (!FeatureFlag.ROBO.isEnabled()) {
            children = new ArrayList<>(Arrays.asList(aiHelper, mongodbTools, jdbcDrivers));
        } else {
            children = new ArrayList<>(Arrays.asList(mongodbTools));
        }

        // MCP needs both the feature flag and the licensed MCP_SERVER feature, and when present it
        // is always the last child.
        if(FeatureFlag.STUDIO3T_MCP_SERVER.isEnabled() && AppRuntime.hasFeature(Feature.MCP_SERVER)) {
            children.add(new SettingsNode(LicenseDialogFeature.MCP, new McpPage(parent)));
        }

        return new SettingsNode(LicenseDialogFeature.EXTERNAL_TOOLS, new SettingsPanel(parent, "Integrate external applications and services to enhance functionality and leverage cutting-edge technologies.", consumeAfterHide, children, restartSettingsConsumer), children);
    }

    private static SettingsNode buildAdvancedSettings(Composite parent, Consumer consumeAfterHide) {
        final SettingsNode network = new SettingsNode(LicenseDialogFeature.NETWORK, new ProxySettingsPanel(parent));
        final SettingsNode security = new SettingsNode(LicenseDialogFeature.SECURITY, new EncryptionSettingsPage(parent));

        // The SSH node exists only when SshConfigSource finds a configuration, and that
        // configuration is passed into SshPage.
        SettingsNode sshNode = null;
        Optional<SshConfig> sshConfigOpt = SshConfigSource.findConfig();
        if(sshConfigOpt.isPresent()) {
            sshNode = new SettingsNode(LicenseDialogFeature.SSH, new SshPage(parent, sshConfigOpt.get()));
        }

        final SettingsNode legacyUuid = new SettingsNode(LicenseDialogFeature.LEGACY_UUID, new LegacyUuidPage(parent));

        // The optional SSH node goes last, after network, security and legacy UUID.
        List<SettingsNode> children = sshNode != null ?
                Arrays.asList(network, security, legacyUuid, sshNode) :
                Arrays.asList(network, security, legacyUuid)
        ;

        return new SettingsNode(LicenseDialogFeature.ADVANCED_SETTINGS, new SettingsPanel(parent, "Enhance data security through authentication protocols, encryption methods, and access controls, while enabling compatibility with older systems using legacy UUID support.", consumeAfterHide, children), children);
    }

    /**
     * Colors is built by its own helper and sits last among the four children.
     */
    private static SettingsNode buildAppearanceAndBehavior(Composite parent, Consumer consumeAfterHide) {
        final SettingsNode appearance = new SettingsNode(LicenseDialogFeature.APPEARANCE, new AppearancePage(parent));
        final SettingsNode behavior = new SettingsNode(LicenseDialogFeature.BEHAVIOR, new BehaviorPage(parent));
        final SettingsNode notifications = new SettingsNode(LicenseDialogFeature.NOTIFICATIONS, new NotificationsPage(parent));
        final SettingsNode colors = buildColors(parent, consumeAfterHide);

        List<SettingsNode> children = Arrays.asList(appearance, behavior, notifications, colors);
        return new SettingsNode(LicenseDialogFeature.APPEARANCE_AND_BEHAVIOR,
                new SettingsPanel(parent, "Customize " + AppRuntime.getDisplayName() + " appearance and behavior to fit your needs: change themes, colors and notifications.", consumeAfterHide, children),
                children
        );

    }

    private static SettingsNode buildColors(Composite parent, Consumer consumeAfterHide) {
        // Table and tree pages share the selectable field types, while the JSON page edits
        // JsonViewType values instead.
        List<FieldType> fieldTypes = List.of(FieldType.getSelectableTypes());
        List<JsonViewType> jsonViewType = List.of(JsonViewType.values());

        LicenseDialogFeature tableCategory = LicenseDialogFeature.TABLE_VIEW;

        // Table view loads and saves its config only through AppSettings.
        DataTypeEditorPage tableViewPage = new DataTypeEditorPage(
                parent,
                tableCategory.getCategoryName(),
                ViewConfig.defaultConfig(),
                fieldTypes,
                () -> AppSettings.getInstance().getTableViewConfig(),
                config -> AppSettings.getInstance().setTableViewConfig(config),
                true);

        SettingsNode tableViewNode = new SettingsNode(tableCategory, tableViewPage);

        LicenseDialogFeature treeCategory = LicenseDialogFeature.TREE_VIEW;
        TreeViewSettings treeSettings = TreeViewSettings.getInstance();
        // Tree view loads from TreeViewSettings but saves to both AppSettings and
        // TreeViewSettings, so both stores hold the same config after each save.
        DataTypeEditorPage treeViewPage = new DataTypeEditorPage(
                parent,
                treeCategory.getCategoryName(),
                ViewConfig.defaultConfig(),
                fieldTypes,
                () -> treeSettings.getTreeViewConfig(),
                config -> {
                    AppSettings.getInstance().setTreeViewConfig(config);
                    treeSettings.setTreeViewConfig(config);
                },
                true);


        SettingsNode treeNode = new SettingsNode(treeCategory, treeViewPage);
        LicenseDialogFeature jsonCategory = LicenseDialogFeature.JSON_VIEW_EDITORS;
        // JSON view starts from the JSON default config, loads from EditorFontConfig and saves to
        // both AppSettings and EditorFontConfig; its last argument is false where the table and
        // tree pages pass true.
        DataTypeEditorPage jsonViewPage = new DataTypeEditorPage(
                parent,
                jsonCategory.getCategoryName(),
                ViewConfig.defaultJsonConfig(),
                jsonViewType,
                () -> EditorFontConfig.getInstance().getJsonViewConfig(),
                config -> {
                AppSettings.getInstance().setJsonViewConfig(config);
                EditorFontConfig.getInstance().setJsonViewConfig(config);
                },
                false);

        SettingsNode jsonViewNode = new SettingsNode(jsonCategory, jsonViewPage);

        // Links are set only after both pages exist, because each link refers to the other page's
        // getCurrentConfig; table and tree link to each other, and the JSON page gets no links.
        tableViewPage.setCategoryLinks(List.of(
            new CategoryLink(treeCategory.getCategoryName(), treeViewPage::getCurrentConfig)
        ));
        treeViewPage.setCategoryLinks(List.of(
                new CategoryLink(tableCategory.getCategoryName(), tableViewPage::getCurrentConfig)
        ));

        // Child order is JSON, table, tree, which differs from the order the pages are built in.
        List<SettingsNode> children = Arrays.asList(jsonViewNode, tableViewNode, treeNode);

        // This description uses a fixed product name rather than AppRuntime.getDisplayName as the
        // other group panels do.
        return new SettingsNode(LicenseDialogFeature.COLORS,
                new SettingsPanel(parent, "Customize the color scheme of selected data types in " + "Studio 3T.\n", consumeAfterHide, children),
                children
        );
    }

    
}
