package schema.explorer.view;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Separator;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import app.utils.AppRuntime;
import app.utils.Feature;
import app.utils.Localizer;
import app.utils.document.FieldType;
import t3.utils.gui.fx.controls.ContextItem;
import t3.utils.gui.fx.controls.TooltipManager;
import t3.utils.gui.fx.controls.embed.bridge.CollectionInfo;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.gui.theming.Theme;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.GridLayoutBuilder;
import t3.utils.swt.PipelineBar;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.WidgetFactory2;

/**
 * Hosts a breadcrumb bar above three tabs (charts, statistics, comments) for one schema analysis.
 * Showing a node clears and refills the charts panel, rebuilds the breadcrumb path and loads that
 * node's comment.
 */
public class SchemaExplorerPanel {
   /**
    * Width for all charts and width for grid with key-value-type rows.
    */
   static final double chartWidth = SwtUtils.scaleX(300);
   /**
    * Height of all charts.
    */
   private static final double chartHeight = SwtUtils.scaleY(400);
   /**
    * Not set text.
    */
   public static final String NOT_SET_TEXT = "Not set";
   /**
    * Title font.
    */
   static Font titleFont;
   /**
    * Text font.
    */
   static Font textFont;
   /**
    * Panel with stats.
    */
   private ContextItem statsPanel;
   /**
    * Statistics content.
    */
   Composite statsContent;
   /**
    * The composite.
    */
   private final Composite container;
   /**
    * Item model.
    */
   final ItemModel itemModel = new ItemModel(this);
   /**
    * Root item.
    */
   private t3.schema.model.SchemaAnalysis rootItem;
   /**
    * Text field for comments.
    */
   Text commentText;
   /**
    * Current selected item.
    */
   private t3.schema.model.SchemaNode selectedItem;
   /**
    * Listener notified about selections and comment changes.
    */
   SchemaExplorerListener callback;
   /**
    * Tabs for charts, statistics and comments.
    */
   final PipelineBar tabs;
   /**
    * Holds comments tab.
    */
   final Composite commentsTab;
   /**
    * Chart provider.
    */
   final t3.schema.charts.ChartBuilder chartBuilder = new t3.schema.charts.ChartBuilder(chartWidth, chartHeight, false);

   /**
    * Shortens a given text to 40 characters.
    *
    * @param text text to truncate
    * @return truncated text
    */
   public static String truncate(final String text) {
      // Caps labels at 40 characters so long field names and paths stay readable in titles and
      // breadcrumb tooltips.
      return Localizer.truncate(text, 40);
   }

   /**
    * Constructor.
    *
    * @param parent   the composite
    * @param style    style bits
    * @param listener callback
    */
   public SchemaExplorerPanel(final Composite parent, final int style, final SchemaExplorerListener listener) {
      // Assigned first because the comment modify listener and the breadcrumb selection listener
      // both report to this callback.
      this.callback = listener;
      this.container = new Composite(parent, style);
      this.container.setLayout(GridLayoutBuilder.create().columns(1).build());
      // The navigation bar must be created before the tabs so that it sits above them in the
      // one-column layout.
      this.createNavigationBar(listener);
      this.tabs = new PipelineBar(this.container, true);
      this.tabs.setLayoutData(GridDataBuilder.create().grab(true, true).build());
      this.tabs.addTab("Charts", this.createChartsTab(this.tabs));
      this.tabs.addTab("Statistics", this.createStatisticsTab(this.tabs));
      // Kept in a field so that selectItem can switch to this tab later.
      this.commentsTab = this.createCommentsTab(this.tabs);
      this.tabs.addTab("Comments", this.commentsTab);
      this.tabs.addSelectionListener(new TabSelectionListener(this, listener));
      this.tabs.addMouseListener(new TabMouseListener(this, listener));
   }

   /**
    * Creates the comments tab.
    *
    * @param parent the parent
    * @return the composite
    */
   private Composite createCommentsTab(final Composite parent) {
      final Composite tab = new Composite(parent, 0);
      tab.setLayout(GridLayoutBuilder.create().columns(1).margins(10, 10).build());
      this.commentText =
          (Text) WidgetFactory2.MULTI_LINE_TEXT.create(tab);
      this.commentText.setLayoutData(GridDataBuilder.create().grab(true, true).build());
      // add modification listener that updates the comment on the currently selected field
      this.commentText.addModifyListener((ModifyEvent e) -> {
         // Before any node is shown there is nothing to attach the text to, so edits are ignored.
         if (this.selectedItem == null) {
            return;
         }
         this.selectedItem.setComment(this.commentText.getText());
         this.callback.commentChanged(this.selectedItem);
      });
      this.commentText.addFocusListener(new CommentFocusListener(this));
      return tab;
   }

   /**
    * Creates the charts tab.
    *
    * @param parent the parent
    * @return the composite
    */
   private Composite createChartsTab(final Composite parent) {
      final Composite tab = new Composite(parent, 0);
      tab.setLayout(GridLayoutBuilder.create().columns(1).margins(10, 10).build());
      // showItem clears and fills statsPanel, so the charts tab must exist before any node is
      // shown.
      this.statsPanel = SwtUtils.createContextItem(tab, true, true, chartWidth);
      return tab;
   }

   /**
    * Creates the navigation bar.
    *
    * @param listener the listener
    */
   private void createNavigationBar(final SchemaExplorerListener listener) {
      // The bar registers its own refresh listener on itemModel, so every rebuild of the model
      // redraws the breadcrumbs.
      new BreadcrumbBar(this.container, 0, this.itemModel)
          .setLayoutData(GridDataBuilder.create().grab(true, false).build());
      // Forwards breadcrumb clicks and focus changes to the explorer listener as node selections.
      this.itemModel.addListener(new SelectedItemListener(this, listener));
   }

   /**
    * Sets the root item.
    *
    * @param root the root item
    */
   public void setRootItem(final t3.schema.model.SchemaAnalysis root) {
      // The root must not be null; its top node is shown at once.
      this.rootItem = root;
      this.showItem(this.rootItem.root);
   }

   /**
    * Selects the given node and focuses its comment field. Returns if the feature is not available.
    *
    * @param wbs the node
    */
   public void selectItem(final t3.schema.model.SchemaNode wbs) {
      // If the feature prompt is declined, the selection, the comment and the tabs stay unchanged.
      if (!AppRuntime.promptForFeature(this.container.getShell(), Feature.SCHEMA_EXPLORER)) {
         return;
      }
      // Must come before setText so that the modify event writes into this node and not the
      // previous one.
      this.selectedItem = wbs;
      this.commentText.setText(wbs.getComment());
      this.tabs.selectTab(this.commentsTab); // activate the comment tab
      // focus on the comment field.
      Display.getDefault().asyncExec(() -> {
         if (!commentText.isDisposed()) {
            this.commentText.setFocus();
         }
      });
      // A recursive layout is needed because the active tab and the comment text both changed.
      this.container.layout(true, true);
   }

   /**
    * Shows an element inside the explorer.
    *
    * @param wbs the node
    */
   public void showItem(final t3.schema.model.SchemaNode wbs) {
      if (!AppRuntime.promptForFeature(this.container.getShell(), Feature.SCHEMA_EXPLORER)) {
         return;
      }
      // Must come before setText for the same modify-event reason as in selectItem.
      this.selectedItem = wbs;
      this.commentText.setText(wbs.getComment());
      // remove all UI elements
      this.statsPanel.clear();
      // Nodes that are neither fields nor values leave the panel empty apart from the comment.
      if (wbs instanceof t3.schema.model.SchemaField) {
         this.showField((t3.schema.model.SchemaField) wbs, this.rootItem);
      } else if (wbs instanceof t3.schema.model.SchemaValue) {
         this.showValue((t3.schema.model.SchemaValue) wbs);
      }
      this.container.layout(true, true);
   }

   /**
    * Shows a field.
    *
    * @param field    the field to show
    * @param rootItem the root item the item to show belongs to
    */
   private void showField(final t3.schema.model.SchemaField field, final t3.schema.model.SchemaAnalysis rootItem) {
      // The header is added first so it stays above the charts. A field is passed as its own item,
      // so no type suffix is added.
      this.addFieldHeader(field, field);
      // Some fields have no chart; when no title exists, the chart is titled with an empty string.
      this.chartBuilder.createChart(field)
          .map(chart -> SchemaExplorerPanel.titled(Optional.empty(),
              t3.schema.charts.ChartBuilder.getTitle(field).orElse(""), chart))
          .ifPresent(this::addSeparator);
      // value stats only when the field has a single value.
      if (field.getValues().size() == 1) {
         // get() cannot fail here because the size is exactly 1.
         final t3.schema.model.SchemaValue firstValue = field.getValues().stream().findFirst().get();
         // Each region the consumer receives is added after a separator, below the field chart.
         this.bindValue(firstValue, (Consumer<Region>) this::addSeparator);
      }
      // Rebuilds the breadcrumb path so it ends at, and selects, this field.
      this.itemModel.rebuild(field);
      (new StatisticsPanelBuilder(this)).render(field, rootItem);
   }

   /**
    * Shows a value.
    *
    * @param value the value to show
    */
   private void showValue(final t3.schema.model.SchemaValue value) {
      final t3.schema.model.SchemaField field = value.getField();
      // A value without a field shows nothing. The panel was already cleared, so it stays empty.
      if (field == null) {
         return;
      }
      this.addFieldHeader(value, field);
      this.chartBuilder.createChart(value).ifPresent(this::addSeparator);
      this.bindValue(value, (Consumer<Region>) this::addSeparator);
      this.itemModel.rebuild(value);
      // generate stats panel
      if (value.isNumeric()) {
         new StatisticsPanelBuilder(this).renderNumeric(value, field);
      } else {
         new StatisticsPanelBuilder(this).render(value, field);
      }
   }

   /**
    * Requests the statistics of a value and hands them to the given consumer.
    *
    * @param field    the value to bind
    * @param consumer receives the built statistics
    */
   public void bindValue(final t3.schema.model.SchemaValue field, final Consumer consumer) {
      // Whatever CopyMode produces for this value is passed on to the consumer.
      field.requestStatistics(new CopyMode(this, consumer, field));
   }

   /**
    * Creates the header for a field.
    *
    * @param item the item to create the header for
    * @param field the field to create the header for
    */
   private void addFieldHeader(final t3.schema.model.SchemaNode item, final t3.schema.model.SchemaField field) {
      String title = "Inspecting field '" + SchemaExplorerPanel.truncate(field.getName()) + "'";
      if (item instanceof t3.schema.model.SchemaValue) { // add the type if item is a value
         final FieldType type = ((t3.schema.model.SchemaValue) item).getType();
         // FieldType.MULTIPLE is labelled "Numeric" in the title; every other type uses its own
         // toString.
         title += " of type '" + (type == FieldType.MULTIPLE ? "Numeric" : type.toString()) + "'";
      }
      // Padding of 20 scaled pixels on all sides keeps the header apart from the first separator.
      this.statsPanel.addHeader(SchemaExplorerPanel.padded(new Insets(SwtUtils.scaleY(20)),
          SchemaExplorerPanel
          .createTitlePane(Optional.empty(), title, "-fx-font-size:1.7em;")));
   }

   /**
    * Adds a centered separator followed by the given region.
    *
    * @param region the region to add
    */
   private void addSeparator(final Region region) {
      final Separator e = new Separator();
      e.setHalignment(HPos.CENTER);
      // The wide preferred width lets the separator span the full panel rather than its small
      // default.
      e.setPrefWidth(SwtUtils.scaleX(1000));
      this.statsPanel.addNode(e);
      this.statsPanel.addNode(region);
   }

   /**
    * Creates a titled chart region, with a warning icon if the value has more than 5000 entries.
    *
    * @param title the chart title
    * @param value the value the chart is about
    * @param chart the chart to use
    * @return the region
    */
   @SuppressWarnings("unused")
   private static Region createChartRegion(final String title, final t3.schema.model.SchemaValue value,
      final Region chart) {
      Optional<ImageView> icon = Optional.empty();
      if (value.getValueCount() > 5000L) {
         final ImageData imageData =
             IconRegistry.getImage(IconKey.SchemaExplorerChartImprecise).getImageData();
         final ImageView view = new ImageView(CollectionInfo.toFxImage(imageData, null));
         view.addEventHandler(MouseEvent.MOUSE_ENTERED, e -> {
            final Bounds bounds = view.getLayoutBounds();
            final Point2D position = view.localToScreen(
                new Point2D(bounds.getMaxX() + SwtUtils.scaleX(20), bounds.getMinY()));
            TooltipManager.getInstance().show(view,
                "This chart was built from only 5000 individual values and thus may not be entirely accurate.",
                position.getX(), position.getY());
         });
         icon = Optional.of(view);
      }
      return SchemaExplorerPanel.titled(icon, title, chart);
   }

   /**
    * Creates a stack of items.
    *
    * @param items the items
    * @return the stack
    */
   private static Region stack(final Node... items) {
      final VBox box = new VBox();
      Arrays.stream(items).forEach(box.getChildren()::add);
      return box;
   }

   /**
    * Creates padding around an item.
    *
    * @param padding padding to add
    * @param item    item to add
    * @return the item with padding.
    */
   private static Region padded(final Insets padding, final Node item) {
      final VBox box = new VBox();
      box.getChildren().add(item);
      box.setPadding(padding);
      return box;
   }

   /**
    * Creates a titled stat item with a centered title and an optional image in front.
    *
    * @param image optional image to show in front
    * @param title the title for the field
    * @param item  the field to use
    * @return the region
    */
   private static Region titled(final Optional<ImageView> image, final String title,
      final Node item) {
      final VBox box = new VBox();
      // Gives a title row with 10 scaled pixels below it, then the item, all inside 20 scaled
      // pixels of padding.
      GridPane pane = SchemaExplorerPanel
          .createTitlePane(image, title, "-fx-font-size:1.5em;");
      // -> the row that contains the title and icon.
      pane.setPadding(new Insets(0, 0, SwtUtils.scaleY(10), 0));
      box.getChildren().add(pane);
      // -> add the UI.
      box.getChildren().add(item);
      box.setPadding(new Insets(SwtUtils.scaleX(20)));
      return box;
   }

   /**
    * Creates the title pane.
    *
    * @param image optional image to show in front
    * @param title the title for the pane
    * @param style style to use for the text item
    * @return the pane
    */
   private static GridPane createTitlePane(final Optional<ImageView> image, final String title,
      final String style) {
      final GridPane pane;
      // Icon edge length. Column 0 gets 1.2 times this as its minimum width, e.g. 32 × 1.2 = 38.4
      // at scale 1.
      final int size = SwtUtils.scaleX(32);
      pane = new GridPane();
      final javafx.scene.text.Text text = new javafx.scene.text.Text();
      text.setText(title);
      text.setStyle(style);
      text.setFill(SwtUtils.toFxColor(Theme.getColor("text", Display.getCurrent().getSystemColor(2))));
      if (image.isPresent()) {
         final ImageView view = image.get();
         view.maxWidth(size);
         view.maxHeight(size);
         view.setFitWidth(size);
         view.setFitHeight(size);
         pane.add(image.get(), 0, 0);
         pane.add(text, 1, 0);
      } else {
         // The empty HBox fills column 0 so the title is in column 1 whether or not there is an
         // icon, which keeps titles aligned.
         pane.add(new HBox(), 0, 0);
         pane.add(text, 1, 0);
      }
      final double minWidth = size * 1.2;
      final ColumnConstraints constraints = new ColumnConstraints();
      constraints.setMinWidth(minWidth);
      constraints.setHalignment(HPos.CENTER);
      pane.getColumnConstraints().add(constraints);
      final ColumnConstraints c = new ColumnConstraints();
      // Column 1 takes 90% of the pane width and centres the title in it.
      c.setPercentWidth(90);
      c.setHalignment(HPos.CENTER);
      pane.getColumnConstraints().add(c);
      pane.setPadding(new Insets(0, 0, 0, 0));
      return pane;
   }

   /**
    * Creates the statistics tab.
    *
    * @param parent the parent
    * @return the pane
    */
   private Composite createStatisticsTab(final Composite parent) {
      final Composite tab = new Composite(parent, 0);
      tab.setLayout(GridLayoutBuilder.create().columns(1).margins(10, 10).build());
      tab.setBackground(Display.getCurrent().getSystemColor(1));
      final ToolBar bar = (ToolBar) WidgetFactory2.TOOL_BAR.create(tab);
      bar.setLayoutData(GridDataBuilder.create().grab(true, false).build());
      bar.setBackground(Display.getCurrent().getSystemColor(1));
      final ToolItem copy = new ToolItem(bar, 8);
      copy.setImage(IconRegistry.getImage(IconKey.Copy));
      copy.setToolTipText("Copy the statistics below into clipboard");
      copy.addSelectionListener(new CopyStatisticsListener(this));
      // Stats contents.
      final ScrolledComposite scroll = new ScrolledComposite(tab, 768);
      // Both expand flags make the stats content fill the visible area of the scrolled composite.
      scroll.setExpandHorizontal(true);
      scroll.setExpandVertical(true);
      scroll.setLayoutData(GridDataBuilder.create().grab(true, true).build());
      // Two columns; statsContent is package-visible so other classes in this package can fill it.
      this.statsContent = new Composite(scroll, 0);
      this.statsContent
          .setLayout(GridLayoutBuilder.create().columns(2).margins(SwtUtils.scaleX(10), SwtUtils.scaleY(10)).build());
      this.statsContent.setBackground(Display.getCurrent().getSystemColor(1));
      // Without setContent the scrolled composite shows nothing.
      scroll.setContent(this.statsContent);
      return tab;
   }

   /**
    * Copies the current statistics into clipboard.
    */
   final void copyStatistics() {
      // With nothing selected the clipboard is left unchanged.
      if (this.selectedItem == null) {
         return;
      }
      // Renders to text using the same field/value and numeric/other dispatch as showItem.
      final OptionsPanelBase renderer = new OptionsPanelBase(this);
      if (this.selectedItem instanceof t3.schema.model.SchemaField) {
         renderer.render((t3.schema.model.SchemaField) this.selectedItem, this.rootItem);
      } else if (this.selectedItem instanceof t3.schema.model.SchemaValue) {
         final t3.schema.model.SchemaValue value = (t3.schema.model.SchemaValue) this.selectedItem;
         if (value.isNumeric()) {
            renderer.renderNumeric(value, value.getField());
         } else {
            renderer.render(value, value.getField());
         }
      }
      // setContent replaces the whole system clipboard with this plain text.
      final Clipboard clipboard = Clipboard.getSystemClipboard();
      clipboard.setContent(ImmutableMap.<DataFormat, Object>builder()
          .put(DataFormat.PLAIN_TEXT, renderer
              .output.toString())
          .build());
   }
}
