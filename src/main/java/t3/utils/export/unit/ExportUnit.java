/*
 * Holds one export unit's source and target holder, both fixed at construction. Alongside them sit
 * the data masking switch with its rules and the incremental flag, all of which can change later.
 * setMasking sets the switch and the rules in one call, so turning masking on or off also replaces
 * the rules it uses.
 */
package t3.utils.export.unit;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TabState;
import t3.utils.export.source.ExportSource;
import t3.utils.export.target.ExportTargetHolder;

/**
 * One unit of an export job: its source, its target, data masking and whether it only exports
 * documents added since the last run.
 */
public class ExportUnit {

    private final ExportSource source;
    private final ExportTargetHolder targetHolder;
    private boolean masking;
    private TabState maskingRules;
    private boolean incremental;

    public ExportUnit(ExportSource source, ExportTargetHolder targetHolder) {
        this.source = source;
        this.targetHolder = targetHolder;
    }

    public ExportSource getSource() {
        return source;
    }

    public ExportTargetHolder getTargetHolder() {
        return targetHolder;
    }

    public boolean usesMasking() {
        return masking;
    }

    /** The data masking unit; null when none is set up. */
    public TabState getMaskingRules() {
        return maskingRules;
    }

    /**
     * The rules are replaced even when masking is turned off; pass null to drop them.
     */
    public void setMasking(boolean masking, TabState rules) {
        this.masking = masking;
        this.maskingRules = rules;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }
}
