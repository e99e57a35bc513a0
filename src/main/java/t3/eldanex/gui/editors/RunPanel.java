/*
 * Implemented by migration panels whose export starts with a call to run.
 */
package t3.eldanex.gui.editors;

/**
 * A panel of the migration editor that can start its export.
 */
interface RunPanel
{
	void run();
}
