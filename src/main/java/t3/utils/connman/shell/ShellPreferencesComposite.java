/*
 * Preferences panel that chooses which shell executable to run (bundled mongosh, bundled mongo,
 * the one found on PATH, or a custom file), plus an optional mongorc.js file and two options for
 * new tabs. The constructor builds three stacked sections. The package-private widget fields are
 * shared with the listener classes, which call back into setCustomPathEnabled,
 * updateFileButtonImage and the two version refresh methods. The bundled-shell version labels are
 * filled in later: a named worker thread queries the shell and posts the label change back to the
 * UI thread. Callers load state with selectShell and the setters, and read it back with
 * getShellSource and the getters.
 */
package t3.utils.connman.shell;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import t3.service.ShellVersionService;
import app.utils.AppRuntime;
import app.utils.ColumnType;
import app.utils.NamedThread;
import app.utils.Platform;
import t3.utils.connman.version.MongoToolVersion;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.shells.BundledShell;
import t3.utils.shells.CustomShellSource;
import t3.utils.shells.PathShell;
import t3.utils.shell.ShellKind;
import t3.utils.shells.ShellSource;
import t3.utils.shells.ShellSources;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

public class ShellPreferencesComposite extends Composite {

    public ShellPreferencesComposite(final Composite parent) {
        super(parent, SWT.NONE);
        this.buildUi();
    }

    /**
     * Sections appear top to bottom in call order, because each builder adds one child to this
     * single-column grid.
     */
    private void buildUi() {
        this.setLayout( GridLayoutBuilder.fillDefaults().create() );
        this.setLayoutData( GridDataBuilder.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create() );

        this.buildShellSection();
        this.buildMongorcSection();
        this.buildAutoQuerySection();
    }

    /**
     * The auto-query option is a BooleanOption wrapper whose button carries the label. The Query
     * Assist option is a plain checkbox whose ticked state means disabled.
     */
    private void buildAutoQuerySection() {
        final Composite container = new Composite( this, SWT.NONE );
        container.setLayout( GridLayoutBuilder.fillDefaults().margins(5, 5).spacing(0, 20).create() );
        container.setLayoutData( GridDataBuilder.fillDefaults().grab(true, false).create() );

        this.autoQueryOption = new BooleanOption( container );
        this.autoQueryOption.getButton().setText( "Automatically execute the default query when opening a new IntelliShell tab" );
        this.disableQueryAssistCheck = new Button( container, SWT.CHECK );
        this.disableQueryAssistCheck.setText( "Disable Query Assist by default for new IntelliShell tabs" );
    }

    /**
     * Uses a four-column grid: the checkbox spans the whole row, the path field takes three
     * columns and the picker toolbar takes the fourth.
     */
    private void buildMongorcSection() {
        final Composite container = new Composite( this, SWT.NONE );
        container.setLayout( GridLayoutBuilder.fillDefaults().margins(5, 5).spacing(5, 10).numColumns(4).create() );
        container.setLayoutData( GridDataBuilder.fillDefaults().grab(true, false).create() );

        this.mongorcCheck = new Button( container, SWT.CHECK );
        this.mongorcCheck.setLayoutData( GridDataBuilder.swtDefaults().span(4, 1).create() );
        this.mongorcCheck.setText( "Use the following mongorc.js file" );

        this.mongorcPathText = (Text) WidgetFactory2.TEXT.create(container);
        this.mongorcPathText.setLayoutData( GridDataBuilder.fillDefaults().grab(true, false).span(3, 1).create() );

        this.mongorcFileBar = (ToolBar) WidgetFactory2.TOOL_BAR.create(container);
        this.mongorcFileBar.setLayoutData( GridDataBuilder.fillDefaults().create() );

        final ToolItem toolItem = new ToolItem(this.mongorcFileBar, SWT.PUSH);
        toolItem.setImage( IconRegistry.get(IconKey.FilePicker) );
        toolItem.addSelectionListener(new MongorcPickerListener(this));

        // Everything starts unticked and disabled, and setMongorcEnabled or the toggle listener
        // turns the field and picker on later. The final image refresh gives the disabled picker a
        // greyed icon on Linux.
        this.mongorcFileBar.setEnabled( false );
        this.mongorcCheck.addSelectionListener( new MongorcToggleListener(this, toolItem) );
        this.mongorcCheck.setSelection( false );
        this.mongorcPathText.setEnabled( false );
        this.updateFileButtonImage(toolItem);
    }

    /**
     * Builds the four shell-source radios in a four-column grid. Without a bundled shell, both
     * bundled radios are disabled and shrunk to one column, so an info bar explaining why can take
     * the other three. In that case the PATH radio is also shifted up by a negative vertical
     * indent: -7 on Linux, -2 elsewhere.
     */
    private void buildShellSection() {
        final Composite container = new Composite( this, SWT.NONE );
        container.setLayout( GridLayoutBuilder.fillDefaults().margins(5, 5).spacing(2, 5).numColumns(4).create() );
        container.setLayoutData( GridDataBuilder.fillDefaults().grab(true, false).create() );

        this.mongoshRadio = new Button( container, SWT.RADIO );
        // The label starts without a version; the refresh on the next line replaces it when the
        // lookup finishes.
        this.mongoshRadio.setText( shellLabel("mongosh", "") );
        this.refreshMongoshVersion();
        this.mongoshRadio.addSelectionListener( new MongoshRadioListener(this) );
        this.mongoshRadio.setLayoutData( GridDataBuilder.swtDefaults().span(4, 1).create() );

        final boolean bundledShellNotAvailable = !ShellSources.isBundledShellAvailable();
        if ( bundledShellNotAvailable ) {
            this.mongoshRadio.setEnabled(false);
            this.mongoshRadio.setLayoutData( GridDataBuilder.swtDefaults().span(1, 1).create() );
            this.mongoshWarningBar = SwtUtils.createInfoBar(container, "This option is only available in versions of Studio 3T with " +
                    "bundled MongoDB Shells.", 200);
            this.mongoshWarningBar.setLayoutData( GridDataBuilder.fillDefaults().align(SWT.LEFT, SWT.CENTER)
                    .span(3, 1).grab(false, false).create() );
        } else {
            // Vertical indent between radio rows is 7 pixels on Linux and 2 elsewhere.
            this.mongoshRadio.setLayoutData( GridDataBuilder.swtDefaults().indent(0, Platform.isLinux() ? 7 : 2).span(4, 1).create() );
        }

        this.mongoRadio = new Button( container, SWT.RADIO );
        this.mongoRadio.setText( shellLabel("mongo", "") );
        this.refreshMongoVersion();
        this.mongoRadio.addSelectionListener( new MongoRadioListener(this) );
        if ( bundledShellNotAvailable ) {
            this.mongoRadio.setEnabled(false);
            this.mongoRadio.setLayoutData( GridDataBuilder.swtDefaults().span(1, 1).create() );
            this.mongoWarningBar = SwtUtils.createInfoBar(container, "This option is only available in versions of Studio 3T with " +
                    "bundled MongoDB Shells.", 200);
            this.mongoWarningBar.setLayoutData( GridDataBuilder.fillDefaults().align(SWT.LEFT, SWT.CENTER)
                    .span(3, 1).grab(false, false).create() );
        } else {
            this.mongoRadio.setLayoutData( GridDataBuilder.swtDefaults().indent(0, Platform.isLinux() ? 7 : 2).span(4, 1).create() );
        }

        this.pathRadio = new Button( container, SWT.RADIO );
        if ( bundledShellNotAvailable ) {
            this.pathRadio.setLayoutData( GridDataBuilder.swtDefaults().indent(0, Platform.isLinux() ? -7 : -2).span(2, 1).create() );
        } else {
            this.pathRadio.setLayoutData( GridDataBuilder.swtDefaults().span(2, 1).create() );
        }
        // The PATH radio spans two of the four columns, and its info bar follows on the same row.
        this.pathRadio.setText( "Use the 'mongo' or 'mongosh' executable found on the 'PATH' environment variable" );
        this.pathRadio.addSelectionListener( new PathRadioListener(this) );
        this.pathInfoBar = SwtUtils.createInfoBar(container, "This option will look for a 'mongo' executable defined in " +
                "the system PATH. If not found, it will look for a 'mongosh' executable instead.", 200);
        if ( bundledShellNotAvailable && Platform.isLinux() ) {
            this.pathInfoBar.setLayoutData( GridDataBuilder.fillDefaults().indent(0, -5).create() );
        }

        this.customRadio = new Button( container, SWT.RADIO );
        this.customRadio.setLayoutData(GridDataBuilder.swtDefaults().span(4, 1).create());
        this.customRadio.setText( "Use the following 'mongo' or 'mongosh' (starting from 1.1.1) executable:" );

        // The custom path field and its picker sit in a nested two-column composite that spans the
        // full row, so the field can take the spare width.
        final Composite customPathComposite = new Composite( container, SWT.NONE );
        customPathComposite.setLayout( GridLayoutBuilder.fillDefaults().margins(0, Platform.isLinux() ? 7 : 2).spacing(5, -1).numColumns(2).create() );
        customPathComposite.setLayoutData( GridDataBuilder.fillDefaults().span(4, 1).grab(true, false).create() );

        this.customPathText = (Text) WidgetFactory2.TEXT.create(customPathComposite);
        this.customPathText.setLayoutData( GridDataBuilder.fillDefaults().grab(true, false).create() );
        // The field and its toolbar start disabled and are enabled only through
        // setCustomPathEnabled, either when the custom radio is chosen or when selectShell loads a
        // custom shell.
        this.customPathText.setEnabled(false);
        this.customRadio.addSelectionListener(new CustomPathListener(this));

        this.customFileBar = (ToolBar) WidgetFactory2.TOOL_BAR.create(customPathComposite);
        this.customFileBar.setLayoutData( GridDataBuilder.fillDefaults().create() );

        this.customFileItem = new ToolItem(this.customFileBar, SWT.PUSH);
        this.customFileItem.setImage( IconRegistry.get(IconKey.FilePicker) );
        this.customFileItem.addSelectionListener(new ExecutablePickerListener(this));

        this.customFileBar.setEnabled(false);
    }

    /**
     * Omits the version part when the version is null or empty, and strips only the first "version
     * " prefix. For example, "version 1.2.3" for mongosh gives "Use the 'mongosh' executable (ver.
     * 1.2.3) bundled with " followed by the app's display name.
     */
    private String shellLabel(final String shell, final String shellVersion) {
        return "Use the '" + shell + "' executable " +
                ( Strings.isNullOrEmpty(shellVersion) ? "" : "(ver. " + shellVersion.replaceFirst("version ", "") + ") " ) +
                "bundled with " + AppRuntime.getDisplayName();
    }

    /**
     * Enables or disables the custom path field and picker together, then refreshes the picker
     * image to match.
     */
    final void setCustomPathEnabled(final boolean enabled) {
        this.customPathText.setEnabled( enabled );
        this.customFileBar.setEnabled(enabled);
        this.updateFileButtonImage(this.customFileItem);
    }

    /**
     * Acts only on Linux; elsewhere the image is left as it is. ToolItem.isEnabled also reflects
     * the parent toolbar, which is what callers disable. A disabled item that has an image gets a
     * greyed copy of that image, and an enabled item gets the standard picker icon back.
     */
    final void updateFileButtonImage(final ToolItem toolItem) {
        if ( ! Platform.isLinux() ) return;
        if ( !toolItem.isEnabled() && toolItem.getImage() != null ) {
            // Create an icon which looks disabled
            toolItem.setImage(WidgetFactory2.createDisabledImage(toolItem.getImage()));
        } else {
            toolItem.setImage( IconRegistry.get(IconKey.FilePicker) );
        }
    }

    /**
     * Runs the lookup off the UI thread and posts the label change back with asyncExec, because
     * SWT widgets may only be touched on the UI thread. A failed lookup gives null, which leaves
     * the label without a version.
     */
    final void refreshMongoVersion() {
        new NamedThread(() -> {
            final String mongoVersion = this.queryVersion(this.mongoKind);
            SwtUtils.asyncExec(() -> this.updateShellLabel("mongo", mongoVersion));
        }, "IntelliShellPreferences::updateMongoVersion").start();
    }

    /**
     * Same flow as refreshMongoVersion, but for the mongosh kind and radio.
     */
    final void refreshMongoshVersion() {
        new NamedThread(() -> {
            final String mongoshVersion = this.queryVersion(this.mongoshKind);
            SwtUtils.asyncExec(() -> this.updateShellLabel("mongosh", mongoshVersion));
        }, "IntelliShellPreferences::updateMongoshVersion").start();
    }

    /**
     * Any exception from the lookup is logged at debug level and swallowed. The caller then gets
     * null, the same result as a lookup that returns no version.
     */
    private String queryVersion(final ShellKind kind) {
        MongoToolVersion version = null;
        try {
            version = ShellVersionService.forShell(ShellSources.bundled(kind)).getVersion();
        }
        catch (final Exception ex) {
            Logger.debug(ex);
        }
        return version == null ? null : version.toFullString();
    }

    /**
     * Returns the legacy kind only while the mongo radio is ticked; every other state, including
     * PATH, custom or no choice, reports the mongosh kind.
     */
    public ShellKind getSelectedKind() {
        if ( this.mongoRadio.getSelection() ) return this.mongoKind;
        return this.mongoshKind;
    }
    
    /**
     * Resets every radio and the custom path first, because setting a radio from code does not
     * untick the others. A bundled shell picks mongo or mongosh by its legacy flag. A custom shell
     * also enables and fills the path field. Any other value, including null, falls back to
     * mongosh.
     */
    public void selectShell(final ShellSource shell) {
        this.clearSelection();
        if (shell instanceof BundledShell) {
            final BundledShell bundled = ( BundledShell ) shell;
            if ( bundled.isLegacyShell() ) {
                this.mongoRadio.setSelection(true);
            } else {
                this.mongoshRadio.setSelection(true);
            }
        } else if (shell instanceof PathShell) {
            this.pathRadio.setSelection(true);
        } else if (shell instanceof CustomShellSource) {
            this.customRadio.setSelection(true);
            this.setCustomPathEnabled(true);
            this.customPathText.setText(shell.getPath());
        } else {
            // fallback
            this.mongoshRadio.setSelection( true );
        }
    }
    
    /**
     * Also empties and disables the custom path controls, so the custom field never keeps a path
     * from a previous shell.
     */
    private void clearSelection() {
        this.mongoRadio.setSelection(false);
        this.mongoshRadio.setSelection(false);
        this.pathRadio.setSelection(false);
        this.customRadio.setSelection(false);
        this.mongoshRadio.setSelection(false);
        this.customPathText.setText("");
        this.setCustomPathEnabled(false);
    }

    /**
     * Maps the ticked radio back to a shell source, checking in the order mongo, mongosh, PATH,
     * custom. The custom text is passed as typed, without trimming. Returns null when no radio is
     * ticked.
     */
    public ShellSource getShellSource() {
        if ( this.mongoRadio.getSelection() ) {
            return ShellSources.bundled( this.mongoKind );
        } else if ( this.mongoshRadio.getSelection() ) {
            return ShellSources.bundled( this.mongoshKind );
        } else if ( this.pathRadio.getSelection() ) {
            return ShellSources.onPath();
        } else if ( this.customRadio.getSelection() ) {
            return ShellSources.custom(this.customPathText.getText());
        } else {
            return null;
        }
    }

    /**
     * Does nothing once the option widget is disposed; otherwise the Boolean goes through
     * ColumnType.fromBoolean.
     */
    public void setAutoQuery(final Boolean enabled) {
        if ( SwtUtils.isAlive(this.autoQueryOption) )
            this.autoQueryOption.setValue( ColumnType.fromBoolean(enabled) );
    }

    /**
     * Returns null after disposal, so callers must handle a null Boolean.
     */
    public Boolean getAutoQuery() {
        if ( SwtUtils.isAlive(this.autoQueryOption) )
            return this.autoQueryOption.getValue().toBoolean();
        return null;
    }

    /**
     * The checkbox stores the inverse, so passing true unticks it.
     */
    public void setQueryAssistEnabled(final boolean enabled) {
        if ( SwtUtils.isAlive(this.disableQueryAssistCheck) )
            this.disableQueryAssistCheck.setSelection( ! enabled );
    }

    /**
     * Reports enabled after disposal, which matches the unticked default.
     */
    public boolean getQueryAssistEnabled() {
        if ( SwtUtils.isAlive(this.disableQueryAssistCheck) )
            return ! this.disableQueryAssistCheck.getSelection();
        return true;
    }

    /**
     * The field and picker are enabled only when the box is ticked and the panel itself is
     * enabled, so loading settings into a disabled panel keeps them greyed out.
     */
    public void setMongorcEnabled(final boolean enabled) {
        if ( SwtUtils.isDisposed(this.mongorcCheck) ) return;

        this.mongorcCheck.setSelection( enabled );
        this.mongorcPathText.setEnabled( this.mongorcCheck.getSelection() && this.isEnabled()  );
        this.mongorcFileBar.setEnabled( this.mongorcCheck.getSelection() && this.isEnabled() );
    }

    public void setMongorcPath(final String value) {
        if ( SwtUtils.isDisposed(this.mongorcPathText) ) return;
        this.mongorcPathText.setText(value);
    }

    /**
     * Returns null once the field is disposed; hasMongorcPath treats that as an empty path.
     */
    public String getMongorcPath() {
        if ( SwtUtils.isDisposed(this.mongorcPathText) ) return null;
        return this.mongorcPathText.getText();
    }

    /**
     * True only when the box is ticked and the field holds at least one character. Whitespace
     * counts, so a single space passes.
     */
    public boolean hasMongorcPath() {
        if ( SwtUtils.isDisposed(this.mongorcCheck) || SwtUtils.isDisposed(this.mongorcPathText) ) return false;

        return this.mongorcCheck.getSelection()
                && ! Strings.isNullOrEmpty( this.getMongorcPath() );
    }

    /**
     * The global IntelliShell settings map as shown by this panel: the mongorc.js choice is kept
     * under "mongorc.enabled" and "mongorc.path"; other entries are handed back as they came.
     */
    public void setCompletionSettings(final Map<String, ?> settings) {
        // The copy keeps later changes to the caller's map out of this panel, and a null map
        // becomes empty. A missing path shows as empty text, and only a Boolean TRUE ticks the
        // box, so the string "true" leaves it unticked.
        this.completionSettings = settings == null ? new LinkedHashMap<>() : new LinkedHashMap<>(settings);
        final Object path = this.completionSettings.get(MONGORC_PATH_KEY);
        this.setMongorcPath(path == null ? "" : path.toString());
        this.setMongorcEnabled(Boolean.TRUE.equals(this.completionSettings.get(MONGORC_ENABLED_KEY)));
    }

    public Map<String, Object> getCompletionSettings() {
        // Returns a fresh copy in which every other entry is unchanged, while the widgets still
        // exist, the two mongorc keys are overwritten from them. The saved flag comes from
        // hasMongorcPath, so a ticked box with an empty path is saved as false, and the path is
        // trimmed, so " a.js " is saved as "a.js".
        final Map<String, Object> settings = new LinkedHashMap<>(this.completionSettings);
        if ( ! SwtUtils.isDisposed(this.mongorcCheck) ) {
            settings.put(MONGORC_ENABLED_KEY, this.hasMongorcPath());
            settings.put(MONGORC_PATH_KEY, Strings.nullToEmpty(this.getMongorcPath()).trim());
        }
        return settings;
    }

    /** Auto-indent and the shell timeout have no control here; the stored values are kept. */
    public void setAutoIndentEnabled(final boolean enabled) {
        this.autoIndentEnabled = enabled;
    }

    public boolean isAutoIndentEnabled() {
        return this.autoIndentEnabled;
    }

    public void setShellTimeout(final int seconds) {
        this.shellTimeout = seconds;
    }

    public int getShellTimeout() {
        return this.shellTimeout;
    }

    /**
     * Runs on the UI thread after a lookup and stops if the panel was disposed while the lookup
     * ran. The shell name picks which radio to relabel, and the whole section is laid out again so
     * a longer label gets room.
     */
    private void updateShellLabel(final String shell, final String shellVersion) {
        if ( SwtUtils.isDisposed(this) ) return;
        if ( shell.equals("mongosh") && ! SwtUtils.isDisposed(this.mongoshRadio ) ) {
            this.mongoshRadio.setText(this.shellLabel(shell, shellVersion));
        } else if ( shell.equals("mongo") && ! SwtUtils.isDisposed(this.mongoRadio ) ) {
            this.mongoRadio.setText(this.shellLabel(shell, shellVersion));
        }
        this.mongoRadio.getParent().layout(true, true);
    }

    /**
     * Passes the state to each control by hand while keeping the dependency rules. The bundled
     * radios stay disabled without a bundled shell, the custom controls follow the custom radio,
     * and the mongorc field and picker follow the checkbox. The warning and info toolbars exist
     * only in some layouts, so null ones are skipped, and each item is toggled along with its bar.
     */
    @Override
    public void setEnabled(final boolean enable) {
        super.setEnabled(enable);
        final boolean bundledShellAvailable = ShellSources.isBundledShellAvailable();
        this.mongoshRadio.setEnabled( bundledShellAvailable && enable);
        this.mongoRadio.setEnabled( bundledShellAvailable && enable );
        this.customRadio.setEnabled(enable);
        this.setCustomPathEnabled(this.customRadio.getSelection() && enable);
        this.pathRadio.setEnabled(enable);
        this.mongorcCheck.setEnabled(enable);
        this.mongorcPathText.setEnabled( this.mongorcCheck.getSelection() && enable );
        this.mongorcFileBar.setEnabled( this.mongorcCheck.getSelection() && enable );
        this.autoQueryOption.getButton().setEnabled(enable);
        this.disableQueryAssistCheck.setEnabled(enable);
        if ( this.mongoshWarningBar != null ) {
            this.mongoshWarningBar.setEnabled(enable);
            Arrays.stream(this.mongoshWarningBar.getItems()).forEach((i) -> i.setEnabled(enable));
        }
        if ( this.mongoWarningBar != null ) {
            this.mongoWarningBar.setEnabled(enable);
            Arrays.stream(this.mongoWarningBar.getItems()).forEach((i) -> i.setEnabled(enable));
        }
        this.pathInfoBar.setEnabled(enable);
        Arrays.stream(this.pathInfoBar.getItems()).forEach((i) -> i.setEnabled(enable));
    }

    /**
     * Keys under which the completion settings map holds the mongorc choice.
     */
    private static final String MONGORC_ENABLED_KEY = "mongorc.enabled";
    private static final String MONGORC_PATH_KEY = "mongorc.path";

    /**
     * Holds the map given to setCompletionSettings; entries this panel does not edit pass through
     * unchanged.
     */
    private Map<String, Object> completionSettings = new LinkedHashMap<>();
    /**
     * Defaults that apply until a setter runs: auto-indent on and a 30-second timeout.
     */
    private boolean autoIndentEnabled = true;
    private int shellTimeout = 30;

    private ToolItem customFileItem;
    private ToolBar customFileBar;

    private BooleanOption autoQueryOption;
    private Button disableQueryAssistCheck;
    private ToolBar mongoshWarningBar;
    private ToolBar mongoWarningBar;
    private ToolBar pathInfoBar;

    /**
     * Kinds used for the bundled mongosh and mongo choices in the version lookups, getSelectedKind
     * and getShellSource.
     */
    private final ShellKind mongoshKind = ShellKind.VSH;
    private final ShellKind mongoKind = ShellKind.V50;

    /**
     * Package-private so that the listener classes in this package can read and change these
     * widgets directly.
     */
    Button pathRadio;
    Button customRadio;
    Button mongoshRadio;
    Button mongoRadio;
    ToolBar mongorcFileBar;
    Text mongorcPathText;
    Text customPathText;
    Button mongorcCheck;
}
