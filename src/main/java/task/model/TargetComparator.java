/*
 * Static helpers for import and masking units. prepare groups units by a target key in first-seen
 * order and warns once, in a single dialog, about every target where a unit after the first
 * empties the collection. validateTargets and checkTargets only call prepare. The masking helpers
 * read the feature check and write the masked-field count into a label, and isEnabled and setBadge
 * pass through to them.
 */
package task.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.Localizer;
import t3.utils.export.InsertionMode;
import t3.utils.export.model.ImportItem;
import t3.utils.export.operations.ImportOperation;
import t3.utils.export.units.ImportUnit;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * Compares the targets of import and masking units: warns before an import in which a later
 * unit drops or clears a collection an earlier unit writes to, tells whether data masking may be
 * used, and shows how many fields a unit masks.
 */
public final class TargetComparator {

    private TargetComparator() {
    }

    /** Whether data masking may be used with the current licence. */
    public static boolean isMaskingEnabled() {
        return AppRuntime.canUseFeature(Feature.DATA_MASKING);
    }

    public static boolean isEnabled() {
        return isMaskingEnabled();
    }

    /** Shows the number of masked fields in the label. */
    public static void showMaskedFieldCount(Label label, int count) {
        // A missing or disposed label is ignored, so callers may pass a label whose dialog has
        // already closed.
        if (label == null || label.isDisposed()) {
            return;
        }
        // Example: 0 gives the "no masked fields" text, and 3 gives "3 ", then
        // Localizer.plural("field", 3), then " masked".
        label.setText(count == 0 ? "There are currently no masked fields"
                : count + " " + Localizer.plural("field", count) + " masked");
        // Lays out the parent again because the text length changes with the count.
        label.getParent().layout(true, true);
    }

    public static void setBadge(Label label, int count) {
        showMaskedFieldCount(label, count);
    }

    /** True when the two targets are the same. */
    public static boolean matches(Shell shell, Object first, Object second) {
        // Objects.equals makes two null targets match.
        return Objects.equals(first, second);
    }

    /**
     * Warns when units of the import write to the same collection and a later one drops or clears
     * it first, which removes what the earlier ones imported.
     */
    public static void prepare(Shell shell, List units) {
        Map<String, List<InsertionMode>> byTarget = new LinkedHashMap<>();
        // Each kind of unit gives a key made of its target connection id, a slash and its target
        // description, plus its insertion mode. Objects of any other kind are skipped.
        for (Object unit : units) {
            String target = null;
            InsertionMode mode = null;
            if (unit instanceof ImportOperation operation) {
                target = operation.getConfig().getConnectionId() + "/" + operation.getConfig();
                mode = operation.getConfig().getInsertionMode();
            } else if (unit instanceof ImportItem item) {
                target = item.getTargetSpec().getConnectionId() + "/" + item.getTargetSpec();
                mode = item.getTargetSpec().getInsertionMode();
            } else if (unit instanceof ImportUnit sqlUnit) {
                target = sqlUnit.getTargetConnectionId() + "/" + sqlUnit.getTargetDatabase() + "."
                        + sqlUnit.getTargetCollection();
                mode = sqlUnit.getTarget().getInsertionMode();
            }
            if (target != null) {
                // The LinkedHashMap keeps targets in the order first seen, which is their order in
                // the warning, and each list keeps the modes in unit order.
                byTarget.computeIfAbsent(target, key -> new ArrayList<>()).add(mode);
            }
        }
        List<String> clashes = new ArrayList<>();
        byTarget.forEach((target, modes) -> {
            // Starts at index 1 because the first unit writing to a target may drop or clear it,
            // since nothing was imported there before it. Example: modes [anything,
            // DROP_EXISTING_COLLECTION] count as a clash, while [DROP_EXISTING_COLLECTION, a mode
            // that neither drops nor clears] do not.
            for (int i = 1; i < modes.size(); i++) {
                if (modes.get(i) == InsertionMode.DROP_EXISTING_COLLECTION
                        || modes.get(i) == InsertionMode.CLEAR_EXISTING_COLLECTION) {
                    // Reports the part of the key after the first slash, which drops the
                    // connection id. The break adds each target only once.
                    clashes.add(target.substring(target.indexOf('/') + 1));
                    break;
                }
            }
        });
        // The warning is shown only with a live shell. The method returns nothing, so it has no
        // way to stop the import either way.
        if (!clashes.isEmpty() && shell != null && !shell.isDisposed()) {
            MessageDialogs.showWarning(shell, "Import",
                    "Several sources are imported into " + String.join(", ", clashes)
                            + " and a later one empties the collection first, so only its documents will remain.");
        }
    }

    public static void validateTargets(Shell shell, List units) {
        prepare(shell, units);
    }

    public static void checkTargets(Shell shell, List units) {
        prepare(shell, units);
    }
}
