/*
 * Keeps all settings as one in-memory JSON tree that typed getters and setters read and write by
 * key, and that save writes out. getInstance loads the file once. set converts a value with Gson
 * and records its key only when the JSON actually differs. save writes the tree through a
 * temporary file and then reports the recorded keys to the listeners. The connection repository is
 * the one value held as a live object: it is cached on first read and serialized back into the
 * tree before each save or copy.
 */
package t3.utils.settings;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.pmw.tinylog.Logger;

import app.utils.AppDirectories;
import app.utils.AppRuntime;
import t3.common.connection.proxy.ConnectionRepository;
import t3.eldanex.gui.bookmark.ColumnKind;
import t3.utils.connman.ai.AzureProviderConfig;
import t3.utils.connman.ai.ProviderConfig;
import t3.utils.connman.ai.ProviderType;
import t3.utils.connman.version.PlainVersion;
import t3.utils.crypto.KeyStoreType;
import t3.utils.export.ExportFormat;
import t3.utils.gui.dialogs.settings.pages.colors.ViewConfig;
import t3.utils.keybinding.KeyBindings;
import t3.utils.proxy.ProxyEndpoint;
import t3.utils.security.EncryptionAlgorithm;
import t3.utils.settings.filters.Filter;
import t3.utils.settings.keys.PrefKey;
import t3.utils.settings.model.DefaultIdType;
import t3.utils.settings.view.DocumentViewMode;
import t3.utils.shells.ShellSource;

/**
 * The program's persisted settings. They are kept as one JSON object in "app-settings.json" in the
 * app data directory under the user's home, read on first use and written by {@link #save()}.
 * Listeners are told which keys changed when the settings are saved.
 */
public class AppSettings {

    static final String FILE_NAME = "app-settings.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created lazily by getInstance and never replaced, so every caller shares one tree.
     */
    private static AppSettings instance;

    private final Path file;
    private JsonObject root;
    /**
     * Keys changed since the last save, in the order they first changed; save hands a copy to the
     * listeners and empties the set.
     */
    private final Set<String> changedKeys = new LinkedHashSet<>();
    /**
     * Copy-on-write, so save iterates a snapshot and a listener may add or remove listeners while
     * it is being notified.
     */
    private final List<ShortcutChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Filter> filters = new ArrayList<>();
    private final DialogChoices dialogChoices = new DialogChoices(this);
    private final TreeSectionBuilder dialogBounds = new TreeSectionBuilder(this);
    private final QueryAssistSettings queryAssistSettings = new QueryAssistSettings(this);
    /**
     * Cached live object from getConnectionRepository; null means it is read from root on the next
     * access.
     */
    private ConnectionRepository connectionRepository;

    /**
     * Used by getInstance and copy; the given tree is kept as the live root, not copied.
     */
    AppSettings(Path file, JsonObject root) {
        this.file = file;
        this.root = root;
    }

    /**
     * Synchronized so that concurrent first calls load the file only once; instance and current
     * simply delegate here.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            Path file = settingsFile();
            instance = new AppSettings(file, load(file));
        }
        return instance;
    }

    public static AppSettings instance() {
        return getInstance();
    }

    public static AppSettings current() {
        return getInstance();
    }

    private static Path settingsFile() {
        Path file = AppDirectories.resolveAppDataFile(FILE_NAME);
        // Falls back to the user's home directory joined with the app directory name when the
        // data-file lookup gives no path.
        return file != null ? file : Paths.get(System.getProperty("user.home"), AppDirectories.appDirName, FILE_NAME);
    }

    private static JsonObject load(Path file) {
        // A missing file counts as a first run: every getter then returns its default.
        if (!Files.isRegularFile(file)) {
            return new JsonObject();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            // A readable file whose top level is an array or a single value is discarded like an
            // unreadable one; either way, the next save overwrites it with the current tree.
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
            Logger.warn("Settings file {} does not hold a JSON object; defaults are used", file);
        } catch (Exception e) {
            Logger.error(e, "Could not read settings from {}", file);
        }
        return new JsonObject();
    }

    /**
     * Writes all settings to the settings file, then tells the listeners which keys changed since
     * the last save.
     */
    public void save() {
        Set<String> changed;
        synchronized (this) {
            // Must come first, so that edits made to the cached repository object reach the tree
            // and, when they change its JSON, the pending keys.
            storeConnectionRepository();
            try {
                Files.createDirectories(file.getParent());
                // Writing a sibling temporary file and then moving it over the target means a
                // failed or interrupted write leaves the previous file whole.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                try (Writer writer = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                    GSON.toJson(root, writer);
                }
                // On a file system that cannot move atomically this throws an IOException, which
                // is logged like any other write failure.
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                Logger.error(e, "Could not write settings to {}", file);
            }
            // The pending keys are taken and cleared even when writing failed, so those keys are
            // reported now and not again.
            changed = new LinkedHashSet<>(changedKeys);
            changedKeys.clear();
        }
        // Listeners run outside the lock, so they can read settings or be slow without holding
        // other threads back; a failing listener is logged and the rest still run.
        if (changed.isEmpty()) {
            return;
        }
        for (ShortcutChangeListener listener : listeners) {
            try {
                listener.settingsChanged(changed);
            } catch (RuntimeException e) {
                Logger.error(e, "Settings listener failed");
            }
        }
    }

    /**
     * A detached copy of the current values (for trying out edited values); saving the copy writes
     * the same settings file.
     */
    public synchronized AppSettings copy() {
        // The copy gets the repository's current state in its JSON and starts with no cached
        // repository and no listeners, filters or pending keys.
        storeConnectionRepository();
        // deepCopy keeps edits to the copy out of this tree until the copy itself is saved.
        return new AppSettings(file, root.deepCopy());
    }

    private void storeConnectionRepository() {
        // set compares JSON, so an unchanged repository adds no pending key.
        if (connectionRepository != null) {
            set("connectionRepository", connectionRepository);
        }
    }

    // ------------------------------------------------------------------ listeners and filters

    public void addListener(ShortcutChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ShortcutChangeListener listener) {
        listeners.remove(listener);
    }

    public void addChangeListener(ShortcutChangeListener listener) {
        addListener(listener);
    }

    public void removeChangeListener(ShortcutChangeListener listener) {
        removeListener(listener);
    }

    public synchronized void addFilter(Filter filter) {
        // Duplicates by equals are ignored, so each filter is applied once per applyFilters call.
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    public void applyFilters() {
        List<Filter> current;
        synchronized (this) {
            // The filters are applied from a copy taken under the lock, so a filter that adds
            // filters does not change the list being walked, and the lock is not held while
            // filters run.
            current = new ArrayList<>(filters);
        }
        current.forEach(Filter::apply);
    }

    // ------------------------------------------------------------------ raw access

    /**
     * Copies the settings of another settings file (same format, e.g. of another installation)
     * into these, except the identity of this installation; returns how many settings were taken.
     * The caller saves.
     */
    public synchronized int importFrom(Path other) throws IOException {
        JsonElement element;
        // JsonParser reports malformed JSON as a runtime exception; it is rethrown as IOException
        // so that callers handle every bad file the same way.
        try (Reader reader = Files.newBufferedReader(other, StandardCharsets.UTF_8)) {
            element = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            throw new IOException("Not a settings file: " + e.getMessage(), e);
        }
        if (!element.isJsonObject()) {
            throw new IOException("Not a settings file: " + other);
        }
        int count = 0;
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            // Keeps this installation's identity: for example, a file with appIdentifier, theme
            // and batchSize replaces only theme and batchSize and returns 2.
            if (Set.of("appIdentifier", "installedVersion").contains(entry.getKey())) {
                continue;
            }
            // Values are deep-copied so the imported tree is not shared with this one; every key
            // taken counts as changed, even when its value is the same.
            root.add(entry.getKey(), entry.getValue().deepCopy());
            changedKeys.add(entry.getKey());
            if ("connectionRepository".equals(entry.getKey())) {
                // Drops the cached repository; otherwise the next save would write the old object
                // over the imported value.
                connectionRepository = null;
            }
            count++;
        }
        return count;
    }

    /**
     * Returns the live nested object, creating an empty one when the key is absent or holds a
     * non-object value, which is then replaced. Creating it records no pending key; only set and
     * changed do.
     */
    synchronized JsonObject section(String name) {
        JsonElement element = root.get(name);
        if (element == null || !element.isJsonObject()) {
            element = new JsonObject();
            root.add(name, element);
        }
        return element.getAsJsonObject();
    }

    /**
     * Lets a change made directly to a section object, which set never sees, still be reported at
     * the next save.
     */
    synchronized void changed(String key) {
        changedKeys.add(key);
    }

    synchronized void set(String key, Object value) {
        JsonElement element;
        try {
            // A value Gson cannot convert is logged and leaves the stored value untouched. Null
            // becomes JSON null, which the getters treat as absent, so the default comes back.
            element = GSON.toJsonTree(value);
        } catch (RuntimeException e) {
            Logger.error(e, "Setting {} cannot be stored", key);
            return;
        }
        // Comparing JSON trees keeps unchanged values from being reported: setting theme to
        // "light" when "light" is already stored adds nothing.
        if (!element.equals(root.get(key))) {
            root.add(key, element);
            changedKeys.add(key);
        }
    }

    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        JsonElement element = root.get(key);
        // Missing or null gives the default. So does a stored value of the wrong shape, e.g.
        // "toolbarIconSize": "big" gives 24, and so does an enum name Gson does not know, which it
        // reads as null.
        if (element == null || element.isJsonNull()) {
            return defaultValue;
        }
        try {
            T value = GSON.fromJson(element, type);
            return value == null ? defaultValue : value;
        } catch (RuntimeException e) {
            Logger.warn("Setting {} cannot be read as {}: {}", key, type.getSimpleName(), element);
            return defaultValue;
        }
    }

    /**
     * For generic types; returns null in every case where the other overload returns its default.
     */
    private synchronized <T> T get(String key, Type type) {
        JsonElement element = root.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        try {
            return GSON.fromJson(element, type);
        } catch (RuntimeException e) {
            Logger.warn("Setting {} cannot be read as {}: {}", key, type.getTypeName(), element);
            return null;
        }
    }

    /**
     * The default is boxed and never null, so unboxing the result in the int and boolean helpers
     * cannot meet a null.
     */
    boolean getBoolean(String key, boolean defaultValue) {
        return get(key, Boolean.class, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return get(key, Integer.class, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return get(key, String.class, defaultValue);
    }

    /**
     * A named key-value section of the settings.
     */
    SettingsStore getStore(String name) {
        // Each call makes a new SettingsStore object for the given name.
        return new SettingsStore(this, name);
    }

    // ------------------------------------------------------------------ sections

    public SettingsStore getStore() {
        return getStore("store");
    }

    public SettingsStore getFlags() {
        return getStore("flags");
    }

    public SettingsStore prefs() {
        return getStore("prefs");
    }

    public SettingsStore getPreferences() {
        return getStore("preferences");
    }

    public SettingsStore getLayoutStore() {
        return getStore("layout");
    }

    public SettingsStore layoutStore() {
        return getLayoutStore();
    }

    public SettingsStore getUiState() {
        return getStore("uiState");
    }

    public DialogChoices getDialogChoices() {
        return dialogChoices;
    }

    public TreeSectionBuilder getDialogBounds() {
        return dialogBounds;
    }

    public QueryAssistSettings getQueryAssistSettings() {
        return queryAssistSettings;
    }

    public KeyBindings getKeyBindings() {
        // A new KeyBindings over the shortcutManager store is made on every call.
        return new KeyBindings(getStore("shortcutManager"));
    }

    /**
     * Value of an A/B preference such as the feature tour variant; "" when none is stored.
     */
    public String getValue(PrefKey key) {
        // The stored key is "pref." plus the constant's name, e.g. a key named X is read from
        // "pref.X".
        return getString("pref." + key.name(), "");
    }

    public String get(PrefKey key) {
        return getValue(key);
    }

    // ------------------------------------------------------------------ user and licence

    public String getFirstName() {
        return getString("firstName", "");
    }

    public String getLastName() {
        return getString("lastName", "");
    }

    public String getEmail() {
        return getString("email", "");
    }

    public void setFirstName(String firstName) {
        set("firstName", firstName);
    }

    public void setLastName(String lastName) {
        set("lastName", lastName);
    }

    public void setEmail(String email) {
        set("email", email);
    }

    public String getExpiredLicenseNotice() {
        // Null, not "", when absent.
        return getString("expiredLicenseNotice", null);
    }

    public void setFreeFormShownDate(String date) {
        set("freeFormShownDate", date);
    }

    /**
     * Null when never stored; importFrom never overwrites it.
     */
    public String getAppIdentifier() {
        return getString("appIdentifier", null);
    }

    public void setAppIdentifier(String appIdentifier) {
        set("appIdentifier", appIdentifier);
    }

    /**
     * The version of the installation that last ran; the running installation when none is stored.
     */
    public PlainVersion getInstalledVersion() {
        // A stored string that PlainVersion cannot parse falls back to the running installation,
        // though hasInstallationInfo still reports true for it.
        String stored = getString("installedVersion", null);
        if (stored != null) {
            PlainVersion version = PlainVersion.fromString(stored).orElse(null);
            if (version != null) {
                return version;
            }
        }
        return AppRuntime.getInstallation();
    }

    /**
     * True once the version of a previous run is recorded.
     */
    public boolean hasInstallationInfo() {
        return getString("installedVersion", null) != null;
    }

    /**
     * Null stores JSON null, after which hasInstallationInfo is false again and
     * getInstalledVersion gives the running installation.
     */
    public void setInstallationInfo(PlainVersion installation) {
        set("installedVersion", installation == null ? null : installation.toString());
    }

    public boolean isWhatsNewPending() {
        return getBoolean("whatsNewPending", false);
    }

    public void setWhatsNewPending(boolean pending) {
        set("whatsNewPending", pending);
    }

    // ------------------------------------------------------------------ appearance and layout

    public String getTheme() {
        return getString("theme", "light");
    }

    public int getSavedIconSize() {
        return getInt("toolbarIconSize", 24);
    }

    public boolean getSavedShowLabels() {
        return getBoolean("toolbarShowLabels", true);
    }

    public void setSavedIconSize(int size) {
        set("toolbarIconSize", size);
    }

    public void setSavedShowLabels(boolean show) {
        set("toolbarShowLabels", show);
    }

    public void setPaneVisible(boolean visible) {
        set("resourcesPaneVisible", visible);
    }

    public boolean isEldeRex() {
        return getBoolean("eldeRex", true);
    }

    public void setEldeRex(boolean show) {
        set("eldeRex", show);
    }

    public boolean isQuickstartEnabled() {
        return getBoolean("showQuickstartPage", true);
    }

    public void setShowQuickstartPage(boolean show) {
        set("showQuickstartPage", show);
    }

    public boolean showCollectionInTabTitle() {
        return getBoolean("showCollectionInTabTitle", true);
    }

    public boolean isShowDbInCollectionTabs() {
        return getBoolean("showDbInCollectionTabs", false);
    }

    public boolean isTreeSyncEnabled() {
        return getBoolean("treeSyncEnabled", true);
    }

    public void setTheme(String theme) {
        set("theme", theme);
    }

    public void setShowCollectionInTabTitle(boolean show) {
        set("showCollectionInTabTitle", show);
    }

    public void setShowDbInCollectionTabs(boolean show) {
        set("showDbInCollectionTabs", show);
    }

    public void setTreeSyncEnabled(boolean enabled) {
        set("treeSyncEnabled", enabled);
    }

    public void setMode(CollectionOpenMode mode) {
        set("collectionOpenMode", mode);
    }

    public CollectionOpenMode getMode() {
        // A stored string that names no constant reads back as COLLECTION_TAB.
        return get("collectionOpenMode", CollectionOpenMode.class, CollectionOpenMode.COLLECTION_TAB);
    }

    public ColumnKind getSortColumnName() {
        return get("bookmarkSortColumn", ColumnKind.class, ColumnKind.NAME);
    }

    public void setSortColumn(ColumnKind column) {
        set("bookmarkSortColumn", column);
    }

    public int getSortDirection() {
        // Defaults to the SWT ascending constant; the int is stored as given.
        return getInt("bookmarkSortDirection", org.eclipse.swt.SWT.UP);
    }

    public void setSortDirection(int direction) {
        set("bookmarkSortDirection", direction);
    }

    public ViewConfig getTableViewConfig() {
        // ViewConfig.defaultConfig() is called on every read, even when a value is stored.
        return get("tableViewConfig", ViewConfig.class, ViewConfig.defaultConfig());
    }

    public void setTableViewConfig(ViewConfig config) {
        set("tableViewConfig", config);
    }

    public ViewConfig getTreeViewConfig() {
        return get("treeViewConfig", ViewConfig.class, ViewConfig.defaultConfig());
    }

    public ViewConfig getJsonViewConfig() {
        return get("jsonViewConfig", ViewConfig.class, ViewConfig.defaultJsonConfig());
    }

    public void setTreeViewConfig(ViewConfig config) {
        set("treeViewConfig", config);
    }

    public void setJsonViewConfig(ViewConfig config) {
        set("jsonViewConfig", config);
    }

    // ------------------------------------------------------------------ documents and queries

    public DocumentViewMode getViewMode() {
        return get("defaultViewMode", DocumentViewMode.class, DocumentViewMode.TREE_VIEW);
    }

    /** Sets the view results open in by default; saved with the next {@link #save()}. */
    public void setViewMode(DocumentViewMode mode) {
        set("defaultViewMode", mode);
    }

    /** The colours of values by type in the table view. */
    public t3.utils.prefs.theme.ColorDefinitions getTableViewColors() {
        // Comes from ColorDefinitions, not from this settings tree, so it is neither saved nor
        // reported here.
        return t3.utils.prefs.theme.ColorDefinitions.current();
    }

    public DocumentViewMode getDefaultViewMode() {
        return getViewMode();
    }

    public ExportFormat getDefaultFormat() {
        return get("defaultJsonFormat", ExportFormat.class, ExportFormat.JSON_MONGO_SHELL);
    }

    public int getDefaultPageSize() {
        return getInt("defaultPageSize", 50);
    }

    public int getBatchSize() {
        return getInt("batchSize", 50);
    }

    public boolean isQueryVisible() {
        return getBoolean("queryVisible", true);
    }

    public boolean isSampleEnabled() {
        return getBoolean("sampleEnabled", true);
    }

    public boolean isProposalsEnabled() {
        return getBoolean("fieldNameProposals", true);
    }

    public void setFieldNameProposals(boolean enabled) {
        set("fieldNameProposals", enabled);
    }

    public boolean isTrackingEnabled() {
        return getBoolean("queryBuilderTracking", true);
    }

    public boolean isShowAutomaticProposals() {
        return getBoolean("showAutomaticProposals", true);
    }

    public void setShowAutomaticProposals(boolean show) {
        set("showAutomaticProposals", show);
    }

    public void setAutoExecuteQuery(boolean autoExecute) {
        set("autoExecuteQuery", autoExecute);
    }

    public SchemaScanOrder getSchemaScanOrder() {
        // Null when unset, not a default order.
        return get("schemaScanOrder", SchemaScanOrder.class, null);
    }

    public void setSchemaScanOrder(SchemaScanOrder order) {
        set("schemaScanOrder", order);
    }

    public void setDefaultIdType(DefaultIdType type) {
        set("defaultIdType", type);
    }

    /**
     * A null size stores JSON null, which reads as unset.
     */
    public void setMaxHistorySize(Integer size) {
        set("maxHistorySize", size);
    }

    public boolean isHistoryAutoClearEnabled() {
        return getBoolean("historyAutoClear", false);
    }

    public boolean isHistorySizeWarningDisabled() {
        return getBoolean("historySizeWarningDisabled", false);
    }

    public void setHistoryAutoClearEnabled(boolean enabled) {
        set("historyAutoClear", enabled);
    }

    public void setHistorySizeWarningDisabled(boolean disabled) {
        set("historySizeWarningDisabled", disabled);
    }

    // ------------------------------------------------------------------ session

    /**
     * Whether the connections open at exit are reopened on start (session restore).
     */
    public boolean shouldOpenConnections() {
        // Defaults to true, so an installation without this key restores its session.
        return getBoolean("sessionRestoreEnabled", true);
    }

    public void setSessionRestoreEnabled(Boolean enabled) {
        set("sessionRestoreEnabled", enabled);
    }

    // ------------------------------------------------------------------ IntelliShell

    public Map<String, Object> getCompletionSettings() {
        // Gson reads JSON numbers inside an Object map as Double, so a stored 5 comes back as 5.0.
        // The map is a freshly read copy; changes persist only through setCompletionSettings.
        Map<String, Object> stored = get("completionSettings", new TypeToken<Map<String, Object>>() { }.getType());
        return stored == null ? new LinkedHashMap<>() : stored;
    }

    public void setCompletionSettings(Map<String, ?> completionSettings) {
        set("completionSettings", completionSettings);
    }

    /**
     * Stores the shell executable; without notifyListeners the change is not reported to the
     * settings listeners on the next save.
     */
    public void setShellExecutable(ShellSource shell, boolean notifyListeners) {
        set("shellExecutable", shell == null ? null : shell.toString());
        // Removing the key after set hides this change from the next save's listeners; the key is
        // removed even if an earlier call had recorded it.
        if (!notifyListeners) {
            synchronized (this) {
                changedKeys.remove("shellExecutable");
            }
        }
    }

    /**
     * The shell executable IntelliShell runs; null when none was chosen (the default is used).
     */
    public ShellSource getShellExecutable() {
        return t3.utils.shells.ShellSources.parse(getString("shellExecutable", null));
    }

    public boolean isAutoIndentEnabled() {
        return getBoolean("autoIndent", true);
    }

    public void setAutoIndentEnabled(boolean enabled) {
        set("autoIndent", enabled);
    }

    public int getShellTimeout() {
        // The timeout in seconds, as set by setShellTimeout.
        return getInt("shellTimeout", 30);
    }

    public void setShellTimeout(int seconds) {
        set("shellTimeout", seconds);
    }

    public void setPeriodicQueryEnabled(Boolean enabled) {
        set("periodicQueryEnabled", enabled);
    }

    public void setLimitResultTabs(boolean limit) {
        set("limitResultTabs", limit);
    }

    public void setMaxResultTabs(int maxTabs) {
        set("maxResultTabs", maxTabs);
    }

    // ------------------------------------------------------------------ AI helper

    public boolean isAutoScanEnabled() {
        return getBoolean("aiAutoScan", true);
    }

    public boolean isAiHelperEnabled() {
        return getBoolean("aiHelperEnabled", false);
    }

    public void setAiHelperEnabled(boolean enabled) {
        set("aiHelperEnabled", enabled);
    }

    public void setSelectedProvider(ProviderType provider) {
        set("aiProvider", provider);
    }

    public void setOpenAiConfig(ProviderConfig config) {
        set("openAiConfig", config);
    }

    public void setAzureConfig(AzureProviderConfig config) {
        set("azureConfig", config);
    }

    // ------------------------------------------------------------------ team sharing

    /**
     * Whether team sharing is switched on in the settings.
     */
    public boolean isEnabled() {
        return getBoolean("teamSharingEnabled", true);
    }

    // ------------------------------------------------------------------ security and network

    public EncryptionAlgorithm getEncryptionAlgorithm() {
        // An algorithm name in the file that matches no constant reads as AES_GCM, since Gson
        // returns null for it.
        return get("encryptionAlgorithm", EncryptionAlgorithm.class, EncryptionAlgorithm.AES_GCM);
    }

    public void setEncryptionAlgorithm(EncryptionAlgorithm algorithm) {
        set("encryptionAlgorithm", algorithm);
    }

    public KeyStoreType getKeyStoreType() {
        // Null when unset.
        return get("keyStoreType", KeyStoreType.class, null);
    }

    public void setKeyStoreType(KeyStoreType type) {
        set("keyStoreType", type);
    }

    /**
     * The licence-server connection settings (proxy type, credentials). The same object is returned
     * each time, so changes made to it are written by the next save.
     */
    public synchronized ConnectionRepository getConnectionRepository() {
        // Read from the tree only once; later calls return the cached object until importFrom
        // clears it.
        if (connectionRepository == null) {
            connectionRepository = get("connectionRepository", ConnectionRepository.class, null);
            if (connectionRepository == null) {
                // A stored value that is missing or unreadable yields a new default repository,
                // which the next save writes.
                connectionRepository = new ConnectionRepository();
            }
        }
        return connectionRepository;
    }

    public boolean isEnterpriseSso() {
        return getBoolean("enterpriseSso", false);
    }

    public void setEnterpriseSso(boolean enterpriseSso) {
        set("enterpriseSso", enterpriseSso);
    }

    public String getSsoDomain() {
        return getString("ssoDomain", null);
    }

    public void setSsoDomain(String domain) {
        set("ssoDomain", domain);
    }

    public boolean isUseProxy() {
        return getBoolean("useProxy", false);
    }

    public ProxyEndpoint getProxyEndpoint() {
        // ProxyEndpoint.none() is evaluated on every read; it is the result whenever nothing
        // usable is stored.
        return get("proxyEndpoint", ProxyEndpoint.class, ProxyEndpoint.none());
    }

    public void setUseProxy(boolean useProxy) {
        set("useProxy", useProxy);
    }

    public void setUseCustomProxy(boolean useCustomProxy) {
        set("useCustomProxy", useCustomProxy);
    }

    public void setProxyEndpoint(ProxyEndpoint endpoint) {
        set("proxyEndpoint", endpoint);
    }
}
