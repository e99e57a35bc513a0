/*
 * Relays model events to the view: every selection change and every item-list change makes the
 * owning breadcrumb bar rebuild its buttons.
 */
package schema.explorer.view;

/**
 * Rebuilds the breadcrumb bar whenever the model changes.
 */
class ItemRefreshListener implements ModelListener {
   final BreadcrumbBar owner;

   ItemRefreshListener(final BreadcrumbBar breadcrumbBar) {
      this.owner = breadcrumbBar;
   }

   @Override
   public void onSelectionChanged() {
      this.owner.rebuild();
   }

   @Override
   public void onItemsChanged() {
      this.owner.rebuild();
   }
}
