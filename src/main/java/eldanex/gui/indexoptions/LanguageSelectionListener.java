/*
 * Reacts to a new choice in the default-language combo by having the owning text-options panel
 * write all its current settings into the editor model's index definition.
 */
package eldanex.gui.indexoptions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LanguageSelectionListener extends SelectionAdapter {

	final IndexEditorModel model;
	final TextIndexOptions owner;

	LanguageSelectionListener(final TextIndexOptions owner, final IndexEditorModel model) {
		this.owner = owner;
		this.model = model;
	}

	@Override
	public void widgetSelected(final SelectionEvent e) {
		owner.writeTo(model.getDefinitionModel());
	}
}
