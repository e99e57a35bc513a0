package schema.explorer.view;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;

import org.apache.commons.math3.exception.NullArgumentException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

import t3.utils.gui.fx.controls.FxColors;
import t3.utils.gui.fx.controls.TooltipManager;
import t3.utils.gui.fx.controls.embed.bridge.AppWindow;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.SwtUtils;

/**
 * Simple breadcrumb bar component.
 */
public class BreadcrumbBar extends Composite {

   /**
    * Provides the list of items to show in the breadcrumb.
    */
   private NavigableModel model;
   /**
    * Maximum number of items shown at once.
    */
   private int maxVisible;
   /**
    * Box containing the items.
    */
   private HBox box;
   /**
    * Window containing the box.
    */
   private AppWindow scroll;

   /**
    * Initializes a new instance of the BreadcrumbBar class.
    *
    * @param parent the parent component
    * @param style  the style
    * @param model  the data model to use
    */
   public BreadcrumbBar(final Composite parent, final int style, final NavigableModel model) {
      // SWT host for a JavaFX row of buttons built from a NavigableModel.
      super(parent, style);
      this.box = new HBox();
      this.setLayout(GridLayoutBuilder.create().build());
      // the model is required
      if (model == null) {
         // Thrown before any listener is registered on the model.
         throw new NullArgumentException();
      }
      this.model = model;
      // make max visible even.
      this.maxVisible = Math.max(2, model.getMaxVisible() / 2 * 2);
      // rebuild on model changes
      model.addListener(new ItemRefreshListener(this));
      // The shell's 0–255 RGB is converted to JavaFX 0–1 so the bar blends with the window.
      final Color background = this.getShell().getBackground();
      this.box.setBackground(
          new Background(
              new BackgroundFill(
                  new javafx.scene.paint.Color(background.getRed() / 255.0, background.getGreen() / 255.0,
                      background.getBlue() / 255.0, 1.0), CornerRadii.EMPTY, Insets.EMPTY)));
      // Embeds the JavaFX scene in the SWT composite.
      this.scroll = new AppWindow(this, style);
      final Scene scene = new Scene(this.box);
      this.scroll.setScene(scene);
      this.scroll.setLayoutData(GridDataBuilder.create().grab(true, false).build());
      this.layout();
   }

   /**
    * Rebuilds the item list, i.e. clears the previous items and sets new listed items from the
    * model. When there are too many items, the middle ones are replaced by a "..." entry.
    */
   final void rebuild() {
      Runnable afterChange = null;
      final List<BreadcrumbItem> items = Lists.newArrayList(this.model.getItems());
      final List<BreadcrumbButton> chips = new ArrayList<>();
      // Crumbs are removed at the middle index until maxVisible remain, then one "..." is put
      // there. Example: with 10 and 13 items, items 5–7 are dropped and 11 buttons are shown: 5
      // crumbs, "...", 5 crumbs.
      final int center = this.maxVisible / 2;
      boolean truncated = false;
      while (items.size() > this.maxVisible) {
         truncated = true;
         items.remove(center);
      }
      if (truncated) {
         items.add(center, null);
      }
      // fill the box with Buttons corresponding to the list items.
      for (int i = 0; i < items.size(); i++) {
         final BreadcrumbItem item = items.get(i);
         String color = "#ffffff";
         final BreadcrumbButton b;
         // The null placeholder becomes a disabled "..." button with no action.
         if (item == null) {
            b = new BreadcrumbButton("...");
            b.setDisable(true);
         } else {
            if (i == 0) {
               // first item is shown without a label.
               b = new BreadcrumbButton("");
               b.getStyleClass()
                   .add("first");
            } else {
               b = new BreadcrumbButton(item.getLabel().orElse(""));
               color = "CCCCCC";
            }
            if (this.model.getSelected().isPresent() && item == this.model.getSelected().get()) {
               // add selected color.
               color = FxColors.COLORS.get(0) + "CC";
               // Focus is requested only after the buttons are in the box; the focus handler then
               // selects the same item, which select ignores.
               afterChange = b::requestFocus;
            }
            item.getIcon().ifPresent((image) -> {
               final ImageView view = new ImageView(image);
               view.setFitWidth(SwtUtils.scaleX(16));
               view.setFitHeight(SwtUtils.scaleY(16));
               b.setGraphic(view);
            });
            item.getTooltip().ifPresent((msg) -> {
               b.addEventHandler(MouseEvent.MOUSE_ENTERED, (event) -> {
                  final Bounds bounds = b.getLayoutBounds();
                  final Point2D relative =
                      new Point2D(bounds.getMinX() + (bounds.getWidth() / 2.0),
                          bounds.getMaxY() + 5);
                  final Point2D pos = b.localToScreen(relative);
                  TooltipManager.getInstance().show(b, msg, pos.getX(), pos.getY());
               });
            });
            // set color and make onclick.
            b.setStyle("-fx-base: " + color + ";");
            b.setOnAction((e) -> {
               this.model.select(item);
            });
            // Focus also selects, so keyboard navigation between buttons changes the selection.
            b.focusedProperty().addListener((x) -> {
               if (b.isFocused()) {
                  this.model.select(item);
               }
            });
         }
         chips.add(b);
         // The SWT host is resized to the button height and the parent laid out again; otherwise
         // the FX row would be clipped or leave a gap.
         b.heightProperty().addListener((InvalidationListener) (observable) -> {
            final int height = (int) b.getHeight();
            if (this.getSize().y != height) {
               this.scroll.setSize(-1, height);
               this.getParent().layout(true, true); // refresh parent
            }
         });
      }
      // setAll replaces the old buttons, so handlers from earlier rebuilds are dropped along with
      // them.
      this.box.getChildren().setAll(chips);
      if (afterChange != null) {
         afterChange.run();
      }
   }
}
