/*
 * Adds only a reference to the owning SQL tab to the shared explain panel; layout and plan display
 * come from the base with the given panel type.
 */
package t3.eldanex.gui.sqltab;

import org.eclipse.swt.widgets.Composite;

import t3.utils.explain.panel.ExplainPanelBase;
import t3.utils.explain.view.ExplainPanelType;

/**
 * The Explain tab of a SQL tab: the plan of the statement explained last.
 */
class ExplainPanel extends ExplainPanelBase {

    final SqlTab tab;

    ExplainPanel(SqlTab tab, Composite parent, ExplainPanelType type) {
        super(parent, type);
        this.tab = tab;
    }
}
