/*
 * Builds a preferences page of behavior options, loads their values from SessionPreferences and
 * writes them back to AppSettings and SessionPreferences. createControl adds each row to
 * contentArea in order, finishes the area, then calls loadSettings, which needs every widget to
 * exist. loadSettings ends with refreshVisibility, which hides the history, auto-execute and
 * session-restore rows in the lite and free editions and registers or removes their search
 * entries. save runs only when validate finds no history-size error, and the same edition check
 * decides whether the history size and session restore are saved.
 */
package t3.utils.gui.auth.prefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.math3.util.Pair;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.AppRuntime;
import app.utils.ColumnType;
import app.utils.Feature;
import app.utils.Platform;
import t3.utils.binding.PreferenceBinder;
import app.utils.gui.ComboWidgetHelper;
import app.utils.gui.EnumComboBox;
import t3.utils.gui.preferences.BasePage;
import t3.utils.gui.preferences.ScriptEventBus;
import t3.utils.gui.preferences.ValidationError;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SchemaScanOrder;
import t3.utils.settings.model.DefaultIdType;
import t3.utils.settings.session.ProductSession;
import t3.utils.settings.stores.SessionPreferences;
import t3.utils.swt.BooleanOption;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;
import t3.utils.validation.DigitVerifyListener;

public class BehaviorPage extends BasePage {
   /**
    * The same text is repeated as literals for the checkbox label and for the search entry in
    * refreshVisibility.
    */
   public static final String SESSION_RESTORE_LABEL = "Enable session restore";
   private EnumComboBox scanOrderCombo;
   private Combo defaultIdTypeCombo;
   private Text historySizeText;
   private Composite historyGroup;
   private Composite sessionGroup;
   private BooleanOption sessionRestoreCheck;
   /**
    * Kept as a field so the same Pair instance can be added to and removed from the searchables as
    * visibility changes; the history label is built directly rather than inside addSearchable.
    */
   private Pair historyLabelPair;
   private Button autoExecuteButton;
   private Composite autoExecuteGroup;
   private Button destructiveWarningButton;
   private Button oidcCacheButton;

   public BehaviorPage(Composite parent) {
      super(parent);
   }

   @Override
   protected void createControl(Composite parent) {
      // The row builders parent their widgets to contentArea, so createContentArea must come
      // first, and rows appear in the order they are called.
      this.createContentArea(parent, GridLayoutBuilder.create()
            .margins(25, 0)
            .spacing(-1, 10).build());
      this.createDefaultIdTypeRow();
      this.createSchemaScanRow();
      this.createHistorySizeRow();
      this.createAutoExecuteRow();
      this.createSessionRestoreRow();
      this.createWarningOption();
      // oidcCacheButton is only assigned inside the supplier passed to addSearchable, so
      // loadSettings relies on that supplier having run by then.
      this.createOidcCacheOption();
      this.finishContentArea();
      // Runs last because it sets values on the combos, buttons and history field created above.
      this.loadSettings();
   }

   private void createWarningOption() {
      Composite comp = new Composite(this.contentArea, 0);
      comp.setLayout(GridLayoutBuilder.create()
            .numColumns(1)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      // Style 32 is SWT.CHECK, so this is a checkbox read through getSelection.
      this.destructiveWarningButton = new Button(comp, 32);
      this.destructiveWarningButton.setText("Show warning before running scripts containing destructive actions");
   }

   private void createOidcCacheOption() {
      Composite comp = new Composite(this.contentArea, 0);
      comp.setLayout(GridLayoutBuilder.create()
            .numColumns(1)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      this.addSearchable(() -> {
         this.oidcCacheButton = new Button(comp, 32);
         String txt = "Cache OIDC tokens";
         this.oidcCacheButton.setText(txt);
         return new Pair(txt, this.oidcCacheButton);
      });
   }

   private void createDefaultIdTypeRow() {
      Composite comp = new Composite(this.contentArea, 0);
      comp.setLayout(GridLayoutBuilder.create()
            .numColumns(2)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      comp.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      this.addSearchable(() -> {
         Label label = new Label(comp, 0);
         String txt = "Default type for auto-generated document _id:";
         label.setText(txt);
         return new Pair(txt, label);
      });
      this.defaultIdTypeCombo = (Combo)WidgetFactory2.COMBO.create(comp);
      // align(4, 128) is SWT.FILL horizontally and SWT.TOP vertically.
      this.defaultIdTypeCombo.setLayoutData(GridDataBuilder.swtDefaults().align(4, 128).grab(true, false).build());
      // Item order is the index mapping used by saveDefaultIdType and loadSettings: 0 NONE, 1
      // OBJECT_ID, 2 UUID, 3 STRING_OBJECT_ID, 4 STRING_UUID; reordering items requires changing
      // both switches.
      this.defaultIdTypeCombo.add("None/Empty Document (I will enter the _id myself)");
      this.defaultIdTypeCombo.add("ObjectID");
      this.defaultIdTypeCombo.add("UUID");
      this.defaultIdTypeCombo.add("String of ObjectID");
      this.defaultIdTypeCombo.add("String of UUID");
      PreferenceBinder.bind(this.defaultIdTypeCombo, "PREFERENCES_DEFAULT_TYPE_ID_COMBO");
   }

   private void createSchemaScanRow() {
      Composite comp = new Composite(this.contentArea, 0);
      comp.setLayout(GridLayoutBuilder.create()
            .numColumns(2)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      comp.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      this.addSearchable(() -> {
         Label label = new Label(comp, 0);
         String txt = "Data for preliminary document set schema scan:";
         label.setText(txt);
         return new Pair(txt, label);
      });
      // Offers every SchemaScanOrder value and preselects the one in AppSettings; loadSettings
      // later reselects from SessionPreferences.
      this.scanOrderCombo = new EnumComboBox(comp, new ArrayList(Arrays.asList(SchemaScanOrder.values())), AppSettings.getInstance().getSchemaScanOrder(), (Function<SchemaScanOrder, String>) SchemaScanOrder::toString);
      // 16777216 is SWT.CENTER, so the combo is vertically centered beside its label.
      this.scanOrderCombo.setLayoutData(GridDataBuilder.swtDefaults().align(4, 16777216).grab(false, false).build());
      PreferenceBinder.bind(ComboWidgetHelper.getCombo(this.scanOrderCombo), "PREFERENCES_DEFAULT_SCHEMA_SCAN_ORDER_COMBO");
   }

   private void createHistorySizeRow() {
      this.historyGroup = new Composite(this.contentArea, 0);
      this.historyGroup.setLayout(GridLayoutBuilder.create()
            .numColumns(2)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      this.historyGroup.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      Label label = new Label(this.historyGroup, 0);
      String txt = "Max number of queries saved in query history:";
      label.setText(txt);
      this.historyLabelPair = new Pair(txt, label);
      this.historySizeText = (Text)WidgetFactory2.TEXT.create(this.historyGroup);
      this.historySizeText.setLayoutData(GridDataBuilder.swtDefaults().align(4, 128).grab(false, false).hint(60, -1).build());
      this.historySizeText.addVerifyListener(new DigitVerifyListener());
      // validate rejects an empty field or zero, because isHistorySizeValid needs a non-null value
      // above 0.
      PreferenceBinder.bind(this.historySizeText, "PREFERENCES_MAX_HISTORY_SIZE_TEXTBOX");
   }

   private void createSessionRestoreRow() {
      this.sessionGroup = new Composite(this.contentArea, 0);
      this.sessionGroup.setLayout(GridLayoutBuilder.create()
            .numColumns(1)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      this.sessionGroup.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      this.sessionRestoreCheck = new BooleanOption(this.sessionGroup);
      // Only on Linux is a nonzero value (8) passed as the second extended margin.
      this.sessionRestoreCheck.setLayout(GridLayoutBuilder.create().margins(0, 0).extendedMargins(0, Platform.isLinux() ? 8 : 0, 0, 0).spacing(0, 0).numColumns(1).build());
      this.sessionRestoreCheck.setLayoutData(GridDataBuilder.fillDefaults().build());
      this.sessionRestoreCheck.getButton().setText("Enable session restore");
      // The new value is ignored; listeners receive the BooleanOption widget itself and must read
      // its value.
      this.sessionRestoreCheck.addValueListener((Consumer<ColumnType>) (value) -> {
         ScriptEventBus.getInstance().post("onSessionRestoreEnabled", this.sessionRestoreCheck);
      });
   }

   private void createAutoExecuteRow() {
      this.autoExecuteGroup = new Composite(this.contentArea, 0);
      this.autoExecuteGroup.setLayout(GridLayoutBuilder.create()
            .numColumns(1)
            .equalWidth(false)
            .spacing(5, -1)
            .margins(5, 5)
            .build());
      this.autoExecuteGroup.setLayoutData(GridDataBuilder.fillDefaults().grab(true, false).build());
      this.autoExecuteButton = new Button(this.autoExecuteGroup, 32);
      this.autoExecuteButton.setLayoutData(GridDataBuilder.fillDefaults().build());
      this.autoExecuteButton.setText("Automatically execute the query when opening Collection tab");
   }

   public void refreshVisibility() {
      // History, session restore and auto-execute rows are hidden in the restricted editions
      boolean isVisible = !AppRuntime.getLicenseInfo().isLiteEdition() && !AppRuntime.getLicenseInfo().isFreeEdition();
      ((GridData)this.historyGroup.getLayoutData()).exclude = !isVisible;
      this.historyGroup.setVisible(isVisible);
      ((GridData)this.sessionGroup.getLayoutData()).exclude = !isVisible;
      this.sessionGroup.setVisible(isVisible);
      ((GridData)this.autoExecuteGroup.getLayoutData()).exclude = !isVisible;
      this.autoExecuteGroup.setVisible(isVisible);
      if(isVisible) {
         // Reloads the stored size on every refresh, replacing any unsaved edit in the field.
         this.historySizeText.setText(Integer.toString(SessionPreferences.getInstance().getMaxHistorySize()));
         this.addSearchable(() -> {
            return this.historyLabelPair;
         });
         this.addSearchable(() -> {
            return new Pair("Enable session restore", this.sessionRestoreCheck);
         });
         // A null stored value means no choice yet: with the SESSION_RESTORE feature it defaults
         // to checked, e.g. null plus the feature gives TRUE, while a stored false stays false.
         Boolean isEnabled = ProductSession.getInstance().getSessionRestoreEnabled();
         if(isEnabled == null && AppRuntime.hasFeature(Feature.SESSION_RESTORE)) {
            this.sessionRestoreCheck.setValue(ColumnType.TRUE);
         } else {
            this.sessionRestoreCheck.setValue(ColumnType.fromBoolean(isEnabled));
         }
      } else {
         this.removeSearchable(() -> {
            return this.historyLabelPair;
         });
         this.removeSearchable(() -> {
            return new Pair("Enable session restore", this.sessionRestoreCheck);
         });
      }

      // Checked apart from the edition test, so the field can stay visible but not editable.
      if(!AppRuntime.canUseFeature(Feature.SAVED_QUERIES_AND_HISTORY)) {
         this.historySizeText.setEnabled(false);
      }

      // Recomputes the content area after rows were excluded or included, then repaints it.
      this.updateContentArea();
      this.contentArea.redraw();
   }

   @Override
   public ValidationError validate() {
      return this.createHistorySizeError();
   }

   /**
    * Returns null both when the size is valid and when the history field is hidden or disposed, so
    * a hidden row never blocks saving. The error's callback moves focus to the offending field.
    */
   private ValidationError createHistorySizeError() {
      if(this.isHistoryEditable() && !this.isHistorySizeValid()) {
         return new ValidationError("Invalid History Size", "History size must be an integer in the range: 0 < size ≤ " + Integer.MAX_VALUE, () -> {
            this.historySizeText.setFocus();
         });
      } else {
         return null;
      }
   }

   /**
    * Examples: "25" gives 25 and passes; "0" gives 0 and fails; a null result fails.
    */
   private boolean isHistorySizeValid() {
      Integer size = SwtUtils.getIntegerValue(this.historySizeText);
      return size != null && size > 0;
   }

   @Override
   public void save() {
      // A validation error skips every field, not just the history size.
      if(this.validate() == null) {
         this.saveHistorySize();
         this.saveDefaultIdType();
         SchemaScanOrder order = (SchemaScanOrder)this.scanOrderCombo.getSelectedItem();
         AppSettings.getInstance().setSchemaScanOrder(order);
         SessionPreferences sessionPrefs = SessionPreferences.getInstance();
         sessionPrefs.setSchemaScanOrder(order);
         sessionPrefs.setAutoExecuteQuery(this.autoExecuteButton.getSelection());
         sessionPrefs.setShowDestructiveWarning(this.isShowWarning());
         sessionPrefs.setCacheOidcTokens(this.oidcCacheButton.getSelection());
         AppSettings.getInstance().setAutoExecuteQuery(this.autoExecuteButton.getSelection());
         // Mirrors the edition test in refreshVisibility, so session restore is saved only when
         // its row is shown.
         if(!AppRuntime.getLicenseInfo().isLiteEdition() && !AppRuntime.getLicenseInfo().isFreeEdition()) {
            Boolean isEnabled = this.sessionRestoreCheck.getValue().toBoolean();
            AppSettings.getInstance().setSessionRestoreEnabled(isEnabled);
            ProductSession.getInstance().setSessionRestoreEnabled(isEnabled);
         }

      }
   }

   /**
    * Example: index 2 saves UUID; index 0, or -1 when nothing is selected, falls to the default
    * and saves NONE.
    */
   private void saveDefaultIdType() {
      DefaultIdType selectedType;
      switch(this.defaultIdTypeCombo.getSelectionIndex()) {
         case 1:
            selectedType = DefaultIdType.OBJECT_ID;
            break;
         case 2:
            selectedType = DefaultIdType.UUID;
            break;
         case 3:
            selectedType = DefaultIdType.STRING_OBJECT_ID;
            break;
         case 4:
            selectedType = DefaultIdType.STRING_UUID;
            break;
         default:
            selectedType = DefaultIdType.NONE;
      }

      AppSettings.getInstance().setDefaultIdType(selectedType);
      SessionPreferences.getInstance().setDefaultIdType(selectedType);
   }

   private void saveHistorySize() {
      // Rechecks editability and validity, so a direct call can never store an invalid size.
      if(this.isHistoryEditable() && this.isHistorySizeValid()) {
         Integer size = SwtUtils.getIntegerValue(this.historySizeText);
         AppSettings.getInstance().setMaxHistorySize(size);
         SessionPreferences.getInstance().setMaxHistorySize(size);
      }
   }

   private boolean isHistoryEditable() {
      // Besides the edition test, the field must exist and not be disposed before it is read.
      return !AppRuntime.getLicenseInfo().isLiteEdition() && !AppRuntime.getLicenseInfo().isFreeEdition() && this.historySizeText != null && !this.historySizeText.isDisposed();
   }

   public void setShowWarning(boolean show) {
      // Only touches the button when SwtUtils.isAlive accepts it, so calls before creation or
      // after disposal are ignored.
      if(SwtUtils.isAlive(this.destructiveWarningButton)) {
         this.destructiveWarningButton.setSelection(show);
      }

   }

   public boolean isShowWarning() {
      // Reports false whenever the button is not alive, which save then stores as the warning
      // setting.
      return SwtUtils.isAlive(this.destructiveWarningButton)?this.destructiveWarningButton.getSelection():false;
   }

   @Override
   protected void loadSettings() {
      DefaultIdType defaultType = SessionPreferences.getInstance().getDefaultIdType();
      int selectedIndex;
      // Inverse of saveDefaultIdType; a null preference throws NullPointerException on the switch,
      // and a constant not listed here reaches the throwing default.
      switch(defaultType) {
         case OBJECT_ID:
            selectedIndex = 1;
            break;
         case UUID:
            selectedIndex = 2;
            break;
         case STRING_OBJECT_ID:
            selectedIndex = 3;
            break;
         case STRING_UUID:
            selectedIndex = 4;
            break;
         case NONE:
            selectedIndex = 0;
            break;
         default:
            throw new IncompatibleClassChangeError();
      }

      this.defaultIdTypeCombo.select(selectedIndex);
      this.scanOrderCombo.setSelectedItem(SessionPreferences.getInstance().getSchemaScanOrder());
      this.autoExecuteButton.setSelection(SessionPreferences.getInstance().isAutoExecuteQuery());
      this.oidcCacheButton.setSelection(SessionPreferences.getInstance().isCacheOidcTokens());
      // Also loads the history size and session-restore state for editions that show them; the
      // warning checkbox is set afterwards.
      this.refreshVisibility();
      this.setShowWarning(SessionPreferences.getInstance().isShowDestructiveWarning());
   }

   @Override
   public void refresh() {
      // Reloads every control from the stores, discarding unsaved edits.
      this.loadSettings();
   }
}
