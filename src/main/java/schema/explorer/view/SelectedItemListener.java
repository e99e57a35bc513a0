package schema.explorer.view;

/**
 * Notifies the explorer listener about the node behind the selected breadcrumb item.
 */
class SelectedItemListener implements ModelListener {
   /**
    * Listener notified about the selection.
    */
   final SchemaExplorerListener listener;
   /**Panel.*/
   final SchemaExplorerPanel panel;

   /**
    * Passes breadcrumb selections on to the explorer listener as schema nodes.
    */
   SelectedItemListener(final SchemaExplorerPanel schemaExplorerPanel, final SchemaExplorerListener listener) {
      this.panel = schemaExplorerPanel;
      this.listener = listener;
   }

   @Override
   public void onSelectionChanged() {
      // A null listener is allowed and means selections are not reported.
      if (this.listener != null) {
         // The data of each breadcrumb item is the schema node set in ItemModel.rebuild.
         this.listener.nodeSelected(
             (t3.schema.model.SchemaNode) ((BreadcrumbItem) panel.itemModel.getSelected().get()).getData());
      }
   }

   @Override
   public void onRefresh() {
   }
}
