package t3.utils.swt.tabs;

/**
 * A tab area whose selected tab can be asked for, and whose tab strips and tab contents accept selection and focus
 * listeners made by factories (one listener per strip or per content control).
 */
public interface TabHost
{
	/** The content of the selected tab, or null. */
	DocumentTab getSelectedTab();

	/** Adds a selection listener made by the factory to every tab strip, present and future. */
	void registerSelectionListener(HoverCanvas factory);

	/** Adds a focus listener made by the factory to every tab content, present and future. */
	void registerFocusListener(FocusListenerFactory factory);
}
