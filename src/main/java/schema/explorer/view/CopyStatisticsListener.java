package schema.explorer.view;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the statistics into the clipboard.
 */
class CopyStatisticsListener extends SelectionAdapter {

   /**Panel.*/
   final SchemaExplorerPanel panel;

   /**
    * Constructor.
    * 
    * @param schemaExplorerPanel the panel
    */
   CopyStatisticsListener(SchemaExplorerPanel schemaExplorerPanel) {
      // Toolbar button handler that copies the statistics of the selected node.
      this.panel = schemaExplorerPanel;
   }

   @Override
   public void widgetSelected(final SelectionEvent ev) {
      // Does nothing when no node is selected.
      panel.copyStatistics();
   }
}
