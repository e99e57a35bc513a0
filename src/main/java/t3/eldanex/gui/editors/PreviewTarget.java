/*
 * Chooses which preview pages a source highlight is applied to; BOTH means the table page and the
 * script page.
 */
package t3.eldanex.gui.editors;

enum PreviewTarget
{
	TABLE,
	SCRIPT,
	BOTH;
}
