/*
 * Lays out statistic rows in a three-column grid: an indent spacer, a bold key and a value, or a
 * value spanning both text columns when the key is null. Each addRow call advances a row counter
 * that starts at -1, and build appends an empty trailing row before returning the grid.
 */
package schema.explorer.view;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.eclipse.swt.widgets.Display;

import t3.utils.gui.theming.Theme;
import t3.utils.swt.SwtUtils;

/**
 * Implementation that renders to a grid - of 3 columns - containing key value-text.
 */
class StatisticsGrid extends RowBuilder {
   /**
    * The grid containing the key-value texts.
    */
   private GridPane grid = new GridPane();
   /**
    * Current row.
    */
   private int row = -1;

   /**
    * Constructor.
    */
   public StatisticsGrid() {
      this.grid.setHgap(SwtUtils.scaleX(30));
      this.grid.setVgap(SwtUtils.scaleY(5));
      this.grid.setMinWidth(SchemaExplorerPanel.chartWidth);
   }

   @Override
   protected void addRow(final String key, final String value, final String valueUnit) {
      // Incrementing first turns the initial -1 into 0 on the first call, so rows are numbered
      // from 0 without gaps.
      this.row++;
      final Color color = SwtUtils
          .toFxColor(Theme.getColor("text", Display.getCurrent().getSystemColor(2)));
      this.grid.add(new HBox(SwtUtils.scaleX(20)), 0, this.row); // padding
      if (key != null) { // either the line has a title OR the line is pure.
         final Label keyText = new Label();
         keyText.setText(key);
         keyText.setStyle("-fx-font-size:1em; -fx-font-weight:bold;");
         keyText.setTextFill(color);
         this.grid.add(keyText, 1, this.row);
         final Label valueText = new Label();
         valueText.setText(value);
         valueText.setStyle("-fx-font-size:1em;");
         valueText.setTextFill(color);
         this.grid.add(valueText, 2, this.row);
      } else {
         final Label valueText = new Label();
         valueText.setText(value);
         valueText.setStyle("-fx-font-size:1em;");
         valueText.setTextFill(color);
         this.grid.add(valueText, 1, this.row);
         // Spanning columns 1 and 2 starts a keyless value under the key column and gives it the
         // full text width.
         GridPane.setColumnSpan(valueText, 2);
      }
   }

   public Region build() {
      // An empty key is not null, so this row takes the keyed branch and adds blank key and value
      // labels.
      this.addRow("", "", null); // trailing empty row
      return this.grid;
   }
}
