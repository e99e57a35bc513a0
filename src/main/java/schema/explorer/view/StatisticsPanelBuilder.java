/*
 * RowBuilder that draws into the panel's statsContent composite. Each render override first
 * disposes the old child widgets, lets the base class add the rows, then sizes the composite to
 * its preferred size and lays out its parent. addRow creates SWT labels for a two-column grid: a
 * bold key label and a wrapping value label, or, when the key is null, one wrapping label spanning
 * both columns. Like all SWT widget work, it must run on the UI thread.
 */
package schema.explorer.view;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import t3.schema.model.SchemaAnalysis;
import t3.schema.model.SchemaField;
import t3.schema.model.SchemaValue;

/**
 * Fills the panel's Statistics tab with label/value rows (two columns), replacing what it showed before.
 */
class StatisticsPanelBuilder extends RowBuilder {

    final SchemaExplorerPanel panel;

    StatisticsPanelBuilder(SchemaExplorerPanel panel) {
        this.panel = panel;
    }

    @Override
    public void render(SchemaField field, SchemaAnalysis root) {
        clear();
        super.render(field, root);
        done();
    }

    @Override
    public void render(SchemaValue value, SchemaField field) {
        clear();
        super.render(value, field);
        done();
    }

    @Override
    public void renderNumeric(SchemaValue value, SchemaField field) {
        clear();
        super.renderNumeric(value, field);
        done();
    }

    /**
     * Disposing first keeps the rows of successive renders from piling up in the same composite.
     */
    private void clear() {
        for (Control child : panel.statsContent.getChildren()) {
            child.dispose();
        }
    }

    private void done() {
        // Once the rows change, the composite is set to its computed preferred size, and
        // layout(true, true) re-lays out the parent and all its descendants.
        panel.statsContent.setSize(panel.statsContent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        panel.statsContent.getParent().layout(true, true);
    }

    @Override
    protected void addRow(String key, String value, String unit) {
        // The unit follows the value after a space, so value "3" with unit "fields" reads "3
        // fields".
        String text = unit == null ? value : value + " " + unit;
        if (key == null) {
            Label label = new Label(panel.statsContent, SWT.WRAP);
            label.setText(text);
            label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
            return;
        }
        Label keyLabel = new Label(panel.statsContent, SWT.NONE);
        keyLabel.setText(key + ":");
        keyLabel.setFont(org.eclipse.jface.resource.JFaceResources.getFontRegistry().getBold(
                org.eclipse.jface.resource.JFaceResources.DEFAULT_FONT));
        Label valueLabel = new Label(panel.statsContent, SWT.WRAP);
        valueLabel.setText(text);
        valueLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }
}
