/*
 * A package-private holder whose two fields this package's actions set and read directly; both
 * stay null until assigned.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.actions;

import t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab.TargetModel;
import t3.eldanex.gui.transform.TargetCollection;

/**
 * The target of a data masking unit and the state of its fields at one moment, kept for undo and redo of a target
 * change.
 */
class TargetSnapshot {

    TargetCollection target;
    TargetModel.Snapshot state;
}
