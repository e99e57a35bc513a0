/*
 * Mutable holder for everything the export wizards and their pages share; its public fields are
 * written directly by wizard constructors and pages. The constructor seeds the source kind and the
 * export format from the "ExportWizard" preference node, which is the same node the base wizard
 * saves on finish.
 */
package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import t3.eldanex.gui.schema.PageOptions;
import app.utils.FeatureFlag;
import app.utils.connman.Connection;
import t3.utils.export.config.ExportConfig;
import t3.utils.export.options.ExportAvailability;
import t3.utils.export.options.ExportFormat;
import t3.utils.export.options.ExportItemKind;
import t3.utils.prefs.PreferenceNode;
import t3.utils.prefs.PreferencesStore;
import t3.utils.sqlexport.model.FieldPath;

public class ExportWizardState {

    public ExportItemKind sourceType;
    public boolean flag = false;
    public ExportAvailability dumpWizard;
    public Set allowedTypes;
    public Set excludedTypes;
    public FieldPath sqlExportSettings;
    /**
     * Raw list of SourceItem objects. The wizards cast its elements, and SourceSelectionWizard
     * replaces the list with the one its caller passes in.
     */
    public List sources = new ArrayList();
    public ExportConfig exportOptions;
    public boolean singleSource = false;
    public ExportFormat exportFormat;
    public Connection connection = null;
    public Connection sourceConnection = null;
    public String outputName = null;
    public PageOptions settings = null;

    public ExportWizardState() {
        PreferenceNode templateProperties = PreferencesStore.getInstance().getNode("ExportWizard");
        // Falls back to CONNECTION_TREE_ITEM when nothing is stored. A stored name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        this.sourceType = ExportItemKind.valueOf(
                templateProperties.getProperty("lastSelectedNewSourceType", ExportItemKind.CONNECTION_TREE_ITEM
                        .toString()));
        // With ROBO enabled the stored format is ignored and MONGODUMP is always used. Otherwise
        // JSON is the fallback, and the same valueOf rule applies.
        if (FeatureFlag.ROBO.isEnabled()) {
            this.exportFormat = ExportFormat.MONGODUMP;
        } else {
            this.exportFormat = ExportFormat.valueOf(
                    templateProperties.getProperty("lastSelectedExportFormat", ExportFormat.JSON.toString()));
        }
    }
}
