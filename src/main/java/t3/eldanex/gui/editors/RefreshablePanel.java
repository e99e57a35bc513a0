/*
 * Implemented by panels that show their model again when refresh is called.
 */
package t3.eldanex.gui.editors;

/**
 * A panel of the migration editor that can show its model again.
 */
interface RefreshablePanel
{
	void refresh();
}
