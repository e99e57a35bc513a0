/*
 * Describes a tab whose component is a new ParentRefreshable built from this descriptor and the
 * given parameters. It can be created empty or from a data map, and it reports style 1 and a fixed
 * type string.
 */
package t3.utils.export.importer;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class ConnectionCollectionSelector extends TabDescriptorBase {
	public ConnectionCollectionSelector() {
		super();
	}

	public ConnectionCollectionSelector(Map data) {
		super(data);
	}

	@Override
	public int getStyle() {
		return 1;
	}

	@Override
	public String getType() {
		return "ConnDBCollSelectionComposite";
	}

	public ParentRefreshable createComposite(ComponentParams params) {
		return new ParentRefreshable(this, params);
	}

	/**
	 * Routes through createComposite, so an override of createComposite changes what both methods
	 * return.
	 */
	@Override
	public Persistable createComponent(ComponentParams params) {
		return createComposite(params);
	}
}
