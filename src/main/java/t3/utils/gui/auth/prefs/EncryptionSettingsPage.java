/*
 * Lets the user choose between the application's default encryption and a cryptographic key store
 * protected by a master password, and re-encrypts stored secrets when the choice is applied. The
 * constructor reads the saved key store type, builds the controls, then sets the radio buttons
 * from that type. Button listeners call switchToPrivateKeyStore and updateFieldsEnabled; validate
 * checks the password fields, and apply runs either switchToDefaultKeyStore or
 * applyNewPrivateKeyStore, both ending in convertPasswords, which re-encrypts each store and
 * records the new key. The static listener lists are shared by all page instances and receive the
 * old and new keys during a switch.
 */
package t3.utils.gui.auth.prefs;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.math3.util.Pair;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.pmw.tinylog.Logger;

import app.utils.Platform;
import app.utils.AppRuntime;
import t3.utils.crypto.KeyStoreType;
import t3.utils.crypto.CryptoKey;
import t3.utils.settings.AppSettings;
import t3.utils.settings.events.EventBus;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.WidgetFactory2;
import t3.utils.swt.SwtUtils;
import app.utils.connman.ConnectionPasswordStore;
import t3.utils.connman.storage.ConnectionFileManager;
import t3.utils.connman.storage.ConnectionManagerStore;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.ai.AiHelperSupport;
import t3.utils.storage.legacy.store.LegacyStoreCleaner;
import t3.eldanex.gui.chatGPT.AiSettings;
import t3.common.connection.proxy.ConnectionRepository;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.ShellProvider;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.dialogs.prefs.InfoLabelSection;
import t3.utils.gui.dialogs.prefs.MessageSeverity;
import t3.utils.gui.preferences.ValidationError;

/**
 * This page relates to the {@link AppSettings#setKeyStoreType(KeyStoreType)}
 */
public class EncryptionSettingsPage extends BasePage {

    /**
     * Called in applyNewPrivateKeyStore when the current key is the default one; the list is
     * static, so registrations outlive a page and a listener added twice is called twice.
     */
    public static final List<PasswordConverterListener> defaultStoreListeners = new ArrayList<>();
    /**
     * Run in order by switchToDefaultKeyStore; the first handler that throws ends the loop and
     * skips convertPasswords, though handlers before it have already run.
     */
    public static final List<PasswordConversionHandler> convertListeners = new ArrayList<>();
    /**
     * Called in applyNewPrivateKeyStore when a private key store is already the current key, so
     * the master password is being replaced.
     */
    public static final List<PrivateKeyStoreListener> privateStoreListeners = new ArrayList<>();

    public static void addDefaultStoreListener(PasswordConverterListener l) {
        defaultStoreListeners.add(l);
    }

    public static void addConvertListener(PasswordConversionHandler l) {
        convertListeners.add(l);
    }

    public static void addPrivateStoreListener(PrivateKeyStoreListener l) {
        privateStoreListeners.add(l);
    }

    /** Told when secrets move from the default key store to a master password. */
    public static void addListener(PasswordConverterListener l) {
        addDefaultStoreListener(l);
    }

    /** Told when the master password changes. */
    public static void addListener(PrivateKeyStoreListener l) {
        addPrivateStoreListener(l);
    }

    /** Told when secrets move back to the default key store. */
    public static void addListener(t3.utils.gui.dialogs.prefs.security.PasswordConversionHandler l) {
        // The method reference implements this package's handler by calling the security package
        // handler's convert, so it is stored in convertListeners.
        addConvertListener(l::convert);
    }

    /**
     * Type last loaded or applied, not the radio button currently selected; apply compares the
     * selection against it to decide whether a switch is needed.
     */
    private KeyStoreType keyStoreType;

    private Button defaultEncryptionButton;
    private Button keyStoreButton;

    private Text masterPasswordText;
    private Text confirmPasswordText;
    private ToolItem showPasswordItem;
    private ToolItem showConfirmPasswordItem;
    private final char nullChar = 0;
    final char maskChar;
    /**
     * Read once when the page is built, so a change to this setting shows only on a new page.
     */
    private final boolean passwordRevealDisabled = AiHelperSupport.isPasswordRevealDisabled();


    public EncryptionSettingsPage(Composite parent) {
        super(parent);
        // A filled circle on macOS and Windows, an asterisk on other platforms.
        maskChar = Platform.isMac() || Platform.isWindows() ? '\u25cf' : '*';

        // A missing stored type counts as the default key store, so a fresh setup opens with the
        // default encryption button selected.
        KeyStoreType ktype = AppSettings.getInstance().getKeyStoreType();
        keyStoreType = ktype == null ? KeyStoreType.DefaultKeyStore : ktype;
        // refreshSelection needs both radio buttons, so the controls must exist before it runs.
        createControls(parent);
        refreshSelection();
    }

    @Override
    protected void createControls(Composite parent) {
        applyLayout(parent, GridLayoutBuilder.create().margins(0, 0).spacing(25, 0).build());

        // active encryption
        Composite activeComposite = new Composite(contentArea, SWT.NONE);
        activeComposite.setLayout(GridLayoutBuilder.create().spacing(5, 5).margins(-1, 15).build());
        activeComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Each supplier builds or labels its control and returns the text paired with it, so the
        // shown text and the searchable text come from one string.
        registerSearchable(() -> {
            Label details = new Label(activeComposite, SWT.WRAP);
            String  text = "Active encryption";
            details.setText(text);
            details.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
            return new Pair<>(text, details);
        });

        registerSearchable(new InfoLabelSection(activeComposite,
                "For either option, if you downgrade to a version of " + AppRuntime.getDisplayName()
                        + " previous to 2023.2, you will lose this data.",
                MessageSeverity.WARNING)::toSearchEntry);

        // introductory description
        Composite composite = new Composite(contentArea, SWT.NONE);
        composite.setLayout(GridLayoutBuilder.create().spacing(5, 5).build());
        composite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        Label leadingLabel = new Label(composite, SWT.WRAP);
        leadingLabel.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        registerSearchable(() -> {
            String text = "By default " + AppRuntime.getDisplayName() + " stores sensitive data (e.g. passwords) locally. To add extra security you can use a cryptographic key store.";
            leadingLabel.setText(text);

            return new Pair<>(text, leadingLabel);
        });


        // default encryption
        Composite encryptionComposite = new Composite(contentArea, SWT.NONE);
        encryptionComposite.setLayout(GridLayoutBuilder.create().margins(-1, 5).numColumns(2).extendedMargins(5, 5, 10, 5).build());
        encryptionComposite.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Both radio buttons share encryptionComposite, so SWT groups them and selecting one
        // clears the other.
        defaultEncryptionButton = new Button(encryptionComposite, SWT.RADIO);
        defaultEncryptionButton.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        registerSearchable(() -> {
            String text = AppRuntime.getDisplayName() + " default encryption";
            defaultEncryptionButton.setText(text);

            return new Pair<>(text, defaultEncryptionButton);
        });
        defaultEncryptionButton.addSelectionListener(new OwnerRefreshListener(this));
        Composite additionalDetailsComposite = new Composite(encryptionComposite, SWT.NONE);
        additionalDetailsComposite.setLayout(GridLayoutBuilder.create().extendedMargins(20, 5, 5, 15).build());
        additionalDetailsComposite.setLayoutData(GridDataBuilder.create().span(2, 1).build());
        registerSearchable(() -> {
            Label details = new Label(additionalDetailsComposite, SWT.WRAP);
            details.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
            String text = "Data is encrypted before being stored.";
            details.setText(text);

            return new Pair<>(text, details);
        });

        keyStoreButton = new Button(encryptionComposite, SWT.RADIO);
        registerSearchable(() -> {
            String text = "Cryptographic key store";
            keyStoreButton.setText(text);

            return new Pair<>(text, keyStoreButton);
        });
        keyStoreButton.addSelectionListener(new KeyStoreSwitchListener(this));

        String disabledWarning = "Passwords are encrypted for storage.";
        // When reveal is disabled the hint begins with that notice, separated from the encryption
        // note by a blank line.
        if (passwordRevealDisabled) {
            disabledWarning = "The option to reveal passwords has been disabled in this installation.\n\n" + disabledWarning;
        }
        SwtUtils.addHint(encryptionComposite, disabledWarning, 200);

        Composite leadingAdditionalDetailsComposite = new Composite(encryptionComposite, SWT.NONE);
        leadingAdditionalDetailsComposite.setLayout(GridLayoutBuilder.create().extendedMargins(20, 5, 5, 5).build());
        leadingAdditionalDetailsComposite.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
        registerSearchable(() -> {
            Label details = new Label(leadingAdditionalDetailsComposite, SWT.WRAP);
            details.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT));
            details.setLayoutData(GridDataBuilder.create().grab(true, false).build());
            String text = "The key store will be protected by a master password that you will be prompted to enter each time " + AppRuntime.getDisplayName() + " launches. Be aware that if you forget this password, you will lose this data.";
            details.setText(text);

            return new Pair<>(text, details);
        });

        // With a private key store already active no password fields are built, only the reset
        // section; hasMasterPasswordField then stays false, so validate and apply skip password
        // handling unless the fields are added later.
        if (keyStoreType == KeyStoreType.PrivateKeyStore) {
            addResetPasswordSection(encryptionComposite);
        }
        else {
            addMasterPasswordFields();
        }

        finishLayout();
    }

    private void addResetPasswordSection(Composite parent) {
        Composite alreadySetComposite = new Composite(parent, SWT.NONE);
        alreadySetComposite.setLayoutData(GridDataBuilder.create().grab(true, false).span(2, 1).build());
        alreadySetComposite.setLayout(GridLayoutBuilder.create().extendedMargins(20, 0, 5, 0).build());
        registerSearchable(new InfoLabelSection(alreadySetComposite,
                "A cryptographic key has been already set. To set a new one, please reset the old password first using the button below.",
                MessageSeverity.INFO)::toSearchEntry);

        Button reset = new Button(alreadySetComposite, SWT.WRAP);
        reset.setText("Reset Password");
        reset.addSelectionListener(new ResetPasswordListener(this, alreadySetComposite));
    }

    final void addMasterPasswordFields() {

        // Three columns per row: label, text field and the reveal toolbar.
        Composite comp = new Composite(contentArea, SWT.NONE);
        comp.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        comp.setLayout(GridLayoutBuilder.create().spacing(5, 5).numColumns(3).margins(5, 10).build());

        registerSearchable(() -> {
            Label masterPasswordLabel = new Label(comp, SWT.WRAP);
            String text = "Master password:";
            masterPasswordLabel.setText(text);

            return new Pair<>(text, masterPasswordLabel);
        });
        masterPasswordText = WidgetFactory2.textFactory.create(comp);
        masterPasswordText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        showPasswordItem = createShowPasswordItem(comp, masterPasswordText);

        registerSearchable(() -> {
            Label confirmPasswordComp = new Label(comp, SWT.WRAP);
            String text = "Confirm master password:";
            confirmPasswordComp.setText(text);

            return new Pair<>(text, confirmPasswordComp);
        });
        confirmPasswordText = WidgetFactory2.textFactory.create(comp);
        confirmPasswordText.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        showConfirmPasswordItem = createShowPasswordItem(comp, confirmPasswordText);

        // These lines set enabled state from the default button, but updateFieldsEnabled then
        // overrides it from the key store button, so the final state follows the key store
        // selection.
        masterPasswordText.setEnabled(defaultEncryptionButton.getSelection());
        confirmPasswordText.setEnabled(defaultEncryptionButton.getSelection());

        updateFieldsEnabled();
    }

    private ToolItem createShowPasswordItem(Composite parent, Text handlingText) {
        ToolBar itemBar = WidgetFactory2.toolBarFactory.create(parent);
        ToolItem showPasswordItem = new ToolItem(itemBar, SWT.PUSH);

        showPasswordItem.setImage(IconRegistry.getImage(IconKey.ShowPassword));
        // Each field gets its own toolbar and toggle listener bound to that field and its item.
        showPasswordItem.addSelectionListener(new PasswordToggleListener(this, handlingText, showPasswordItem));
        if (passwordRevealDisabled) {
            showPasswordItem.setEnabled(false);
        }

        return showPasswordItem;
    }

    final void updateFieldsEnabled() {
        // Returns when the fields were never built, as when a private key store was active at
        // construction, or have been disposed.
        if (masterPasswordText == null || masterPasswordText.isDisposed()) {
            return;
        }
        masterPasswordText.setEnabled(keyStoreButton.getSelection());
        confirmPasswordText.setEnabled(keyStoreButton.getSelection());
        // A reveal toggle is enabled only when the key store is chosen and the installation allows
        // revealing passwords.
        showPasswordItem.setEnabled(keyStoreButton.getSelection() && !passwordRevealDisabled);
        showConfirmPasswordItem.setEnabled(keyStoreButton.getSelection() && !passwordRevealDisabled);
    }

    @Override
    public ValidationError validate() {
        // Checked only when the key store is chosen and the fields exist. An empty password is
        // reported before a mismatch, so two empty fields give the empty error, and both errors
        // put focus on the first field.
        if (keyStoreButton.getSelection() && hasMasterPasswordField()) {
            if (Strings.isNullOrEmpty(masterPasswordText.getText())) {
                return new ValidationError("Security", "Password field cannot be empty", () -> {
                    masterPasswordText.setFocus();
                });
            }

            if (!Objects.equals(masterPasswordText.getText(), confirmPasswordText.getText())) {
                return new ValidationError("Security", "Passwords do not match", () -> {
                    masterPasswordText.setFocus();
                });
            }
        }
        return null;
    }

    @Override
    public void apply() {
        // Default selected while a private store is applied switches back. Key store selected with
        // fields present builds a new store from the password, which also replaces the master
        // password when a private store is already active. Default selected with the default
        // already applied does nothing.
        if (defaultEncryptionButton.getSelection() && keyStoreType != KeyStoreType.DefaultKeyStore) {
            switchToDefaultKeyStore();
        }
        else if (keyStoreButton.getSelection() && hasMasterPasswordField())
            applyNewPrivateKeyStore();
    }

    private boolean hasMasterPasswordField() {
        return masterPasswordText != null && !masterPasswordText.isDisposed();
    }

    final void switchToPrivateKeyStore() {
        // Acts only when the key store is selected while the applied type is not the private
        // store. Nothing is converted or deleted here; that waits for apply.
        if (keyStoreButton.getSelection() && keyStoreType != KeyStoreType.PrivateKeyStore) {
            ConnectionFileManager connectionFileManager = new ConnectionFileManager(false);
            ConnectionManagerStore connectionManagerStore = new ConnectionManagerStore();
            // The confirmation appears only if either store has connection files; otherwise the
            // selection stays without a prompt.
            if (connectionFileManager.hasConnectionFiles() || connectionManagerStore.hasConnectionFiles()) {
                if (!MessageDialogs.confirmWithPrompt(container.getShell(), "Switch to Cryptographic Key Store",
                        "Please note that to secure your data, " + AppRuntime.getDisplayName()
                                + " will delete all old connection files when you switch to the new cryptographic key store. All saved connections will remain in the Connection Manager. However, once you have switched to the new cryptographic key store, if you downgrade to an older "
                                + AppRuntime.getDisplayName() + " version that does not support this feature, "
                                + AppRuntime.getDisplayName()
                                + " will lose all of your connections.",
                        "Switch")) {
                    // SWT setSelection fires no selection events, so both buttons and the field
                    // states are reverted by hand when the user declines.
                    keyStoreButton.setSelection(false);
                    defaultEncryptionButton.setSelection(true);
                    updateFieldsEnabled();
                }
            }
        }
    }

    /**
     * Builds the key for the typed master password, notifies the listener group matching the old
     * key's type, then converts every stored password.
     */
    private void applyNewPrivateKeyStore() {
        CryptoKey oldKey = CryptoKey.current();
        CryptoKey newKey;

        try {
            // Key creation and all listener calls share one try, so any failure returns before
            // convertPasswords and leaves the current key and saved type unchanged, though
            // listeners that already ran keep their effects.
            newKey = CryptoKey.forMasterPassword(masterPasswordText.getText().toCharArray());

            // Chooses listeners by the old key: leaving the default store, or changing the
            // password of an existing private store.
            if (oldKey.getType() == KeyStoreType.DefaultKeyStore) {
                for (PasswordConverterListener l : defaultStoreListeners) {
                    l.convert(CryptoKey.current(), newKey);
                }
            }
            else {
                for (PrivateKeyStoreListener p : privateStoreListeners) {
                    p.onKeyChanged(CryptoKey.current(), newKey);
                }
            }


        } catch (Exception e1) {
            // we were not able to create the key store
            Logger.error("Master Password: failed to create key store with new master password.", e1);
            MessageDialogs.showErrorMessage(container.getShell(), "Security",
                    "Failed to create the key store with the new master password. Some stored passwords may have to be entered again.");
            return;
        }

        convertPasswords(oldKey, newKey);
    }

    /**
     * Runs every conversion handler with the current and default keys, then re-encrypts all stores
     * and removes the private key store.
     */
    private void switchToDefaultKeyStore() {
        CryptoKey oldKey = CryptoKey.current();
        CryptoKey newKey = CryptoKey.defaultKey();

        for (PasswordConversionHandler l : convertListeners) {
            try {
                l.handle(oldKey, newKey);
            } catch (Exception ex) {
                Logger.error(ex);
                MessageDialogs.showErrorMessage(container.getShell(), "Security",
                        "Failed to switch to default encryption. The cryptographic key store is still in use, and some stored passwords may have to be entered again.");
                return;
            }
        }

        convertPasswords(oldKey, newKey);
        // The private key store is deleted only after all handlers and conversions finish; an
        // early return leaves it in place.
        CryptoKey.deletePrivateKeyStore();
    }

    private void convertPasswords(CryptoKey oldKey, CryptoKey newKey) {
        // Both stores are given this page's shell through ShellProvider while they convert.
        ConnectionFileManager connectionFileManager = new ConnectionFileManager(new ShellProvider(container.getShell()), false);
        ConnectionManagerStore connectionManagerStore = new ConnectionManagerStore(new ShellProvider(container.getShell()));

        // re-encrypt stored passwords with the new key
        connectionFileManager.convertPasswords(oldKey, newKey);
        // Each store re-encrypts its own saved passwords from oldKey to newKey before the new key
        // becomes current.
        connectionManagerStore.convertPasswords(oldKey, newKey);
        ConnectionPasswordStore.INSTANCE.convertPasswords(oldKey, newKey);
        LegacyStoreCleaner.cleanUp();
        AiSettings.convertPasswords(oldKey, newKey);

        // finalize key and encryption store change
        CryptoKey.setCurrent(newKey);
        // Updating the field means a later apply with the same selection finds no switch to make.
        keyStoreType = newKey.getType();
        AppSettings.getInstance().setKeyStoreType(newKey.getType());
        ConnectionRepository cRepo = AppSettings.getInstance().getConnectionRepository();
        cRepo.convertPasswords(oldKey, newKey);
        AppSettings.getInstance().save();
        // Subscribers for the repository type receive it after its passwords are converted and
        // saved.
        EventBus.getInstance().post(cRepo);

        // Old connection files are deleted only when moving to a private store, as the warning in
        // switchToPrivateKeyStore says; a switch to the default store keeps them.
        if (newKey.getType() == KeyStoreType.PrivateKeyStore) {
            connectionFileManager.deleteConnectionFiles();
            connectionManagerStore.deleteConnectionFiles();
        }
    }

    @Override
    protected void refreshSelection() {
        // Both buttons follow keyStoreType, so they show the applied state rather than the last
        // click.
        defaultEncryptionButton.setSelection(keyStoreType == KeyStoreType.DefaultKeyStore);
        keyStoreButton.setSelection(keyStoreType == KeyStoreType.PrivateKeyStore);
    }

    @Override
    public void reset() {
        // Converts to the default key even when the default store is already in use, then selects
        // the default button.
        keyStoreType = KeyStoreType.DefaultKeyStore;
        switchToDefaultKeyStore();
        refreshSelection();
    }

}
