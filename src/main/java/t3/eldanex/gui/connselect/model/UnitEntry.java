/*
 * Adapts a ScriptUnit to a table row. It pairs the unit with its display index and an optional tab
 * item, and derives the row texts from the unit's connection path, connection and target.
 */
package t3.eldanex.gui.connselect.model;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.custom.CTabItem;

public class UnitEntry implements UnitRow {
    // field names are looked up by name in ScriptJob.registerConverters
    private int anR;
    private ScriptUnit akx;
    private CTabItem anS;

    public UnitEntry(int index, ScriptUnit unit) {
        this.anR = index;
        this.akx = unit;
    }

    public String getSourceDescription() {
        return akx.getConnectionPath().describe();
    }

    public StyledString getStyledText() {
        return akx.getConnection().getStyledText();
    }

    public String getTargetText() {
        // No target gives an empty string, a target with no file chosen gives its default text,
        // and otherwise the target's description is shown.
        if (akx.getTarget() == null) {
            return "";
        }
        if (akx.getTarget().isFileChosen() == false) {
            return akx.getTarget().getDefaultText();
        }
        return akx.getTarget().describe();
    }

    public String getTooltipText() {
        return akx.getConnectionPath().describe();
    }

    public int getIndex() {
        return anR;
    }

    public CTabItem getTabItem() {
        return anS;
    }

    public void setIndex(int index) {
        this.anR = index;
    }

    public void setTabItem(CTabItem tabItem) {
        this.anS = tabItem;
    }

    public ScriptUnit getUnit() {
        return this.akx;
    }
}
