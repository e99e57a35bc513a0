/*
 * Forwards every sphere-version combo selection to the geo panel, whose applyToModel rewrites all
 * geo values.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SphereVersionListener extends SelectionAdapter {
	final GeoOptionsPanel panel;

	SphereVersionListener(GeoOptionsPanel geoOptionsPanel) {
		this.panel=geoOptionsPanel;
	}

	@Override public void widgetSelected(SelectionEvent e) {
		panel.applyToModel();
	}
}
