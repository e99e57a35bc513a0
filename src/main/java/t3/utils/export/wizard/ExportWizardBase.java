/*
 * Shared base for the export wizards. It owns the ExportWizardState that every subclass and its
 * pages read and write, saves the "ExportWizard" preference node after finishing, and supplies the
 * window title and finish label. getSourceSummary turns the selected sources into one styled line:
 * it names a single source, or counts several sources by kind.
 */
package t3.utils.export.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.eclipse.jface.viewers.StyledString;

import app.utils.Localizer;
import t3.utils.export.source.DatabaseSource;
import t3.utils.export.source.ResultsPanel2;
import t3.utils.export.source.SourceItem;
import t3.utils.export.source.TaskPanelBase;
import t3.utils.export.options.ExportFormat;
import t3.utils.gui.wizard.WizardPageBase;
import t3.utils.prefs.PreferencesStore;

public abstract class ExportWizardBase
        extends WizardPageBase {
    /**
     * The state is created during field initialization, before subclass constructor bodies run, so
     * those constructors can write into it directly.
     */
    protected ExportWizardState state = new ExportWizardState();

    @Override
    public boolean performFinish() {
        boolean result = super.performFinish();
        // The node is saved after super.performFinish, whether or not that call reported success.
        PreferencesStore.getInstance().getNode("ExportWizard").save();
        return result;
    }

    public ExportFormat getExportFormat() {
        return this.state.exportFormat;
    }

    @Override
    public String getWindowTitle() {
        return "Export";
    }

    public StyledString getSourceSummary() {
        // Only exactly one source takes the label path that uses get(0). With zero sources every
        // count stays 0, so the result is just the pluralized prefix.
        int selectedNumber = this.state.sources.size();
        StyledString result = new StyledString(Localizer.plural("Selected source", selectedNumber) + ": ");
        if (selectedNumber == 1) {
            result.append(((SourceItem) this.state.sources.get(0)).getLabel());
        } else {
            // Count the selected sources per kind
            Map map = new HashMap<>();
            // Seeding every key with 0 lets replace and the Integer unboxing below work without
            // null checks. Example: two DatabaseSource and one TaskPanelBase give database=2 and
            // collection=1. Sources of any other type are not counted.
            map.put("server", 0);
            map.put("database", 0);
            map.put("collection", 0);
            for (SourceItem source : (List<SourceItem>) this.state.sources) {
                if (source instanceof ResultsPanel2) {
                    map.replace("server", ((Integer) map.get("server")).intValue() + 1);
                } else if (source instanceof DatabaseSource) {
                    map.replace("database", ((Integer) map.get("database")).intValue() + 1);
                } else if (source instanceof TaskPanelBase) {
                    map.replace("collection", ((Integer) map.get("collection")).intValue() + 1);
                }
            }

            List<String> detail = new ArrayList<>();
            // Kinds with a zero count are skipped. HashMap does not define an iteration order, so
            // the order of the joined parts is not fixed.
            map.forEach((BiConsumer<String, Integer>) (s, integer) -> {
                if (integer > 0) {
                    detail.add(Localizer.formatCount(integer, s));
                }
            });
            result.append(String.join(", ", detail));
        }
        return result;
    }

    @Override
    public String getFinishLabel() {
        return "Configure";
    }
}
