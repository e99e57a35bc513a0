/*
 * Keeps a user-edited list of driver jar paths in the preferences under the jdbcDrivers key and
 * turns those jars into registered JDBC drivers. The list widget is filled from the stored paths,
 * edited with Add and Remove, checked for missing files by validate and written back by save.
 * applyChanges then calls registerStoredDrivers, which is public and static, so it can also run
 * without a page. That method loads each stored jar through its own class loader, wraps each
 * driver the jar defines in a DriverShim and registers the wrappers with DriverManager,
 * remembering handled jars in a static set.
 */
package t3.utils.gui.auth.prefs;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.settings.AppSettings;

/**
 * Preferences page for additional JDBC drivers: jar files whose drivers the SQL connections can
 * use. On OK the drivers of the listed jars are registered with the JDBC driver manager.
 */
public class JdbcDriversPage extends BasePage {

    static final String DRIVERS = "jdbcDrivers";
    /**
     * Jar paths already loaded in this run, shared by all pages and changed only inside the
     * synchronized registerStoredDrivers.
     */
    private static final Set<String> REGISTERED = new HashSet<>();

    private org.eclipse.swt.widgets.List jarList;

    public JdbcDriversPage(Composite parent) {
        super(parent);
    }

    @Override
    protected void createControl(Composite parent) {
        createContentArea(parent, 2);
        addSearchable(() -> {
            Label label = new Label(contentArea, SWT.NONE);
            label.setText("JDBC driver jar files:");
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            return new Pair<>("JDBC driver jar files", label);
        });
        jarList = new org.eclipse.swt.widgets.List(contentArea, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
        GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true);
        listData.heightHint = 150;
        jarList.setLayoutData(listData);

        Composite buttons = new Composite(contentArea, SWT.NONE);
        buttons.setLayout(new GridLayout(1, true));
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
        Button add = new Button(buttons, SWT.PUSH);
        add.setText("Add...");
        add.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        add.addListener(SWT.Selection, e -> addJars());
        Button remove = new Button(buttons, SWT.PUSH);
        remove.setText("Remove");
        remove.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Removes every selected entry at once; with nothing selected the index array is empty and
        // the list is unchanged.
        remove.addListener(SWT.Selection, e -> jarList.remove(jarList.getSelectionIndices()));
        finishContentArea();
        loadSettings();
    }

    private void addJars() {
        FileDialog dialog = new FileDialog(jarList.getShell(), SWT.OPEN | SWT.MULTI);
        dialog.setText("Add JDBC Driver");
        dialog.setFilterExtensions(new String[]{"*.jar", "*.*"});
        // A null result means the dialog was cancelled.
        if (dialog.open() == null) {
            return;
        }
        for (String name : dialog.getFileNames()) {
            // getFileNames gives bare names, so each is joined to the chosen folder to get a full
            // path.
            String path = Paths.get(dialog.getFilterPath(), name).toString();
            // Skips paths already listed, so the list holds each path once.
            if (jarList.indexOf(path) < 0) {
                jarList.add(path);
            }
        }
    }

    @Override
    public ValidationError validate() {
        // Before createControl has run, jarList is null, so the page reports no error.
        if (!isCreated()) {
            return null;
        }
        for (String path : jarList.getItems()) {
            if (!Files.isRegularFile(Paths.get(path))) {
                // The callback selects and focuses the list entry of the first missing file.
                return new ValidationError("JDBC Drivers", "The driver file " + path + " does not exist.", () -> {
                    jarList.setSelection(jarList.indexOf(path));
                    jarList.setFocus();
                });
            }
        }
        return null;
    }

    @Override
    protected void save() {
        AppSettings.getInstance().getPreferences().put(DRIVERS, List.of(jarList.getItems()));
    }

    @Override
    protected void applyChanges() {
        registerStoredDrivers();
    }

    @Override
    protected void loadSettings() {
        jarList.setItems(storedJars().toArray(new String[0]));
    }

    private static Set<String> storedJars() {
        Set<String> stored = AppSettings.getInstance().getPreferences().get(DRIVERS);
        // With nothing stored yet, both the page and registration start from an empty set.
        return stored == null ? new LinkedHashSet<>() : stored;
    }

    /**
     * Registers the JDBC drivers of the stored jar files (each jar once per run).
     *
     * @return the class names of the drivers registered now
     */
    public static synchronized List<String> registerStoredDrivers() {
        List<String> registered = new ArrayList<>();
        for (String jar : storedJars()) {
            Path path = Paths.get(jar);
            // Set.add returns false for a jar already handled, so each path is tried once per run;
            // a missing file is skipped without being recorded and is tried again on a later call.
            if (!Files.isRegularFile(path) || !REGISTERED.add(jar)) {
                continue;
            }
            try {
                // One loader per jar, with this class's loader as parent so the JDBC API classes
                // resolve to the same types.
                URLClassLoader loader = new URLClassLoader(new URL[]{path.toUri().toURL()},
                        JdbcDriversPage.class.getClassLoader());
                for (Driver driver : ServiceLoader.load(Driver.class, loader)) {
                    // Loading services through the new loader also finds drivers the parent
                    // already sees; comparing loaders keeps only the drivers defined from this
                    // jar.
                    if (driver.getClass().getClassLoader() == loader) {
                        DriverManager.registerDriver(new DriverShim(driver));
                        registered.add(driver.getClass().getName());
                    }
                }
                org.pmw.tinylog.Logger.info("JDBC drivers from {}: {}", jar, registered);
            } catch (Exception | java.util.ServiceConfigurationError e) {
                // Forgetting the jar on failure lets a later call try it again.
                REGISTERED.remove(jar);
                org.pmw.tinylog.Logger.error(e, "Could not load the JDBC drivers of {}", jar);
            }
        }
        return registered;
    }

    /**
     * Hands a driver of another class loader to the driver manager, which only uses drivers its
     * caller's class loader can see.
     */
    private record DriverShim(Driver driver) implements Driver {
        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Each method forwards unchanged to the wrapped driver; only the shim's class, from
            // the application's loader, differs.
            return driver.connect(url, info);
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return driver.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return driver.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return driver.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return driver.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return driver.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() throws SQLFeatureNotSupportedException {
            return driver.getParentLogger();
        }
    }
}
