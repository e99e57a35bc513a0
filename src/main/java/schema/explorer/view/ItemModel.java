package schema.explorer.view;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import app.utils.docsview.FieldTypeIcons;

/**
 * Breadcrumb model built from the path of the shown schema node.
 */
class ItemModel implements NavigableModel {

   /** Listeners notified about changes. */
   private final Set listeners;
   /** Breadcrumb items. */
   private List items;
   /** Selected breadcrumb item. */
   private BreadcrumbItem selected;
   /** Schema nodes of the current path. */
   private final List children;
   /** Owning panel. */
   final SchemaExplorerPanel panel;

   /**
    * Constructor.
    * 
    * @param schemaExplorerPanel the panel
    */
   ItemModel(SchemaExplorerPanel schemaExplorerPanel) {
      this.panel = schemaExplorerPanel;
      // In a set, a listener added twice is notified once, and the notification order is not
      // fixed.
      this.listeners = new HashSet<>();
      // Empty until the first rebuild.
      this.items = Collections.EMPTY_LIST;
      this.children = new ArrayList<>();
   }

   @Override
   public List getItems() {
      return Collections.unmodifiableList(this.items);
   }

   @Override
   public int getMaxVisible() {
      // BreadcrumbBar rounds this down to an even number, with a minimum of 2.
      return 10;
   }

   @Override
   public Optional getSelected() {
      return Optional.ofNullable(this.selected);
   }

   @Override
   public void select(final BreadcrumbItem item) {
      // Compared by identity. The bar focuses the selected button, and its focus handler calls
      // select with that same item, so this return stops a loop of notifications.
      if (item == this.selected) {
         return; // no update required.
      }
      this.selected = item;
      this.notifyListeners(ModelListener::onSelectionChanged);
   }

   /**
    * Notifies all listeners.
    *
    * @param c the call
    */
   private void notifyListeners(final Consumer<ModelListener> c) {
      this.listeners.forEach(c);
   }

   @Override
   public void addListener(final ModelListener listener) {
      this.listeners.add(listener);
   }

   /**
    * Rebuilds the item model from a given item, i.e. resets listed items.
    *
    * @param item field or value to rebuild from
    */
   public void rebuild(final t3.schema.model.SchemaNode item) {
      // Percent format with exactly two decimals, e.g. 0.1234 is shown as "12.34%".
      final NumberFormat numberFormat = NumberFormat.getPercentInstance();
      final List newItems = new ArrayList<>();
      numberFormat.setMinimumFractionDigits(2);
      numberFormat.setMaximumFractionDigits(2);
      // set children from the item's path.
      this.updateChildren(item.getPath());
      for (int i = 0; i < this.children.size(); i++) {
         final t3.schema.model.SchemaNode itemI = (t3.schema.model.SchemaNode) this.children.get(i);
         final BreadcrumbItem navItem;
         if (itemI instanceof t3.schema.model.SchemaField) { // field
            final t3.schema.model.SchemaField fieldI = (t3.schema.model.SchemaField) this.children.get(i);
            navItem = new BreadcrumbItem(SchemaExplorerPanel.truncate(fieldI.getName()));
            // formulate tooltip.
            String tooltip;
            if (fieldI.isRoot()) {
               tooltip = "This is the root document.";
            } else {
               tooltip = "Path: '" + SchemaExplorerPanel.truncate(fieldI.getFullPath()) + "'\n";
               if (!(fieldI.getParent().isRoot())) {
                  // only for parents other than the root
                  tooltip += "Probability inside parent '" +
                      SchemaExplorerPanel.truncate(fieldI.getParent().getName()) + "':" +
                      numberFormat.format(fieldI.getParentProbability()) + "\n";
               }
               final double globalProbability = fieldI.getGlobalProbability();
               tooltip += "Global Probability: " + numberFormat
                   .format(globalProbability) + "\n";
            }
            navItem.setTooltip(tooltip);
         } else if (itemI instanceof t3.schema.model.SchemaValue) { // value.
            final t3.schema.model.SchemaValue valueI = (t3.schema.model.SchemaValue) itemI;
            final t3.schema.model.SchemaField fieldI = valueI.getField();
            // Values of the root field get no breadcrumb.
            if (!fieldI.isRoot()) { // values of the root are skipped.
               navItem = new BreadcrumbItem();
               FieldTypeIcons.getInstance().getIcon(valueI.getType()).ifPresent(navItem::setIcon);
               String tooltip = "Path: '" + SchemaExplorerPanel.truncate(fieldI.getFullPath())
                   + "' (" + valueI.getTypeName() + ")\n";
               double probability = valueI.getTypeProbability();
               tooltip += "Probability for '" + SchemaExplorerPanel
                   .truncate(fieldI.getName()) + "' being of type '" + valueI.getTypeName() + "': "
                   + numberFormat.format(probability)
                   + "\n";
               // The type share is scaled by the field's global share, e.g. 0.5 × 0.4 = 0.2, shown
               // as "20.00%".
               final double globalProbability = probability * fieldI.getGlobalProbability();
               tooltip += "Global Probability: " + numberFormat
                   .format(globalProbability);
               navItem.setTooltip(tooltip);
            } else {
               continue;
            }
         } else {
            continue;
         }
         // Selection is set here without onSelectionChanged; listeners only get onItemsChanged. If
         // the node is not on the path, the previous selection stays.
         if (itemI == item) {
            this.selected = navItem;
         }
         navItem.setData(itemI);
         newItems.add(navItem);
      }
      this.items = Collections.unmodifiableList(newItems);
      this.notifyListeners(ModelListener::onItemsChanged);
   }

   /**
    * Replaces the children with the given path, unless the given path is a prefix of the current
    * children.
    *
    * @param altChildren alternatives
    */
   private void updateChildren(final List altChildren) {
      // Example: current [a,b,c] with new [a,b] is kept as is, while [a,x] clears the list and
      // replaces it. Equal lengths are always replaced.
      if (this.children.size() > altChildren.size()) {
         for (int i = 0; i < altChildren.size(); i++) {
            if (altChildren.get(i) != this.children.get(i)) {
               this.children.clear();
               break;
            }
         }
      }
      if (this.children.size() <= altChildren.size()) {
         this.children.clear();
         this.children.addAll(altChildren);
      }
   }

}
