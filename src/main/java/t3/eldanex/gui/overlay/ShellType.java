/*
 * Shell kinds that a tip tour reports through TipPopupBase.getKind.
 */
package t3.eldanex.gui.overlay;

public enum ShellType {
    COLLECTION,
    INTELLISHELL,
    SQL,
    AGGREGATION
}
